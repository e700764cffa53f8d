/*
 * Carries the outcome of one dispatch call back to the caller. It reports whether every task was
 * taken, how many tasks the local queue holds afterward, which caller indexes were refused and
 * why, and whether the caller's cached queue count agrees with this node. DispatchService fills
 * it, and it is Serializable so it can cross the service call.
 */
package kd.bos.pigeon.dispatch.mservice;

import java.io.Serializable;
import java.util.List;

import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;

public class DispatchMServiceResponse implements Serializable {

  private boolean isAllReceive;

  private int taskQueueSize;

  /**
   * Caller-side indexes copied from the indexList passed to dispatch, not positions in the task
   * list; entry i pairs with entry i of rejectReasonList. Both stay null when every task was
   * received.
   */
  private List<Integer> rejectIndexList;

  private List<DispatchTaskResultVO.DispatchTaskFailTranformation> rejectReasonList;

  /**
   * False when any task named a queue with no consumer, or when the caller's cached queue count
   * differs from the node's count.
   */
  private boolean isCacheQueueSizeMatch;

  public DispatchMServiceResponse() {
  }

  public boolean isAllReceive() {
    return isAllReceive;
  }

  public void setAllReceive(boolean allReceive) {
    isAllReceive = allReceive;
  }

  public int getTaskQueueSize() {
    return taskQueueSize;
  }

  public void setTaskQueueSize(int taskQueueSize) {
    this.taskQueueSize = taskQueueSize;
  }

  public List<Integer> getRejectIndexList() {
    return rejectIndexList;
  }

  public void setRejectIndexList(List<Integer> rejectIndexList) {
    this.rejectIndexList = rejectIndexList;
  }

  public List<DispatchTaskResultVO.DispatchTaskFailTranformation> getRejectReasonList() {
    return rejectReasonList;
  }

  public void setRejectReasonList(List<DispatchTaskResultVO.DispatchTaskFailTranformation> rejectReasonList) {
    this.rejectReasonList = rejectReasonList;
  }

  public boolean isCacheQueueSizeMatch() {
    return isCacheQueueSizeMatch;
  }

  public void setCacheQueueSizeMatch(boolean cacheQueueSizeMatch) {
    isCacheQueueSizeMatch = cacheQueueSizeMatch;
  }

  @Override
  public String toString() {
    // Only the receive flag and queue size are printed; the reject lists and the match flag are
    // left out.
    return "DispatchMServiceResponse{" +
        "isReceive=" + isAllReceive +
        ", taskQueueSize=" + taskQueueSize +
        '}';
  }
}
