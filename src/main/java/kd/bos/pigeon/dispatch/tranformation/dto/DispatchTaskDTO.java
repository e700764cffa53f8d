/*
 * The task that is sent to a receiving node. It holds the message id, the queue whose consumer
 * should run it, an app id (null in the tests that do not split apps) and a payload, which must
 * itself be serializable for the task to cross a remote call.
 */
package kd.bos.pigeon.dispatch.tranformation.dto;

import java.io.Serializable;

/**
 * One task to dispatch: its id is its message's id.
 */
public class DispatchTaskDTO<T> implements Serializable {
  private final Long id;
  private final String queueName;
  private final String appId;
  private final T t;

  public DispatchTaskDTO(Long id, String queueName, String appId, T t) {
    this.id = id;
    this.queueName = queueName;
    this.appId = appId;
    this.t = t;
  }

  public Long getId() {
    return id;
  }

  public String getQueueName() {
    return queueName;
  }

  public String getAppId() {
    return appId;
  }

  public T getT() {
    return t;
  }
}
