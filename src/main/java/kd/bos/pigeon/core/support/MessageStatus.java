/*
 * The store's status values as constants; getDesc gives the text written to the status column and
 * compared against it.
 */
package kd.bos.pigeon.core.support;

public enum MessageStatus {
  READY("ready"), RETRY("retry"), RECEIVED("received");

  // The value the store holds.
  private final String desc;

  MessageStatus(String desc) {
    this.desc = desc;
  }

  public String getDesc() {
    return desc;
  }
}
