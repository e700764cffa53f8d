/*
 * Immutable view of one pigeon_queue_message row as query reads it: the status text, the
 * reConsumeTime count and the instance id stored with it.
 */
package kd.bos.pigeon.core.store.db.entity;

public class QueueMessageEntity {
  private final String status;
  private final int reConsumeTime;
  private final String instanceId;

  public QueueMessageEntity(String status, int reConsumeTime, String instanceId) {
    this.status = status;
    this.reConsumeTime = reConsumeTime;
    this.instanceId = instanceId;
  }

  public String getStatus() {
    return status;
  }

  public int getReConsumeTime() {
    return reConsumeTime;
  }

  public String getInstanceId() {
    return instanceId;
  }
}
