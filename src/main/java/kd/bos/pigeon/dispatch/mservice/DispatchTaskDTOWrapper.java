/*
 * Pairs a task with a tenant id and an account id. It is the element type of the per-bizType
 * HashQueue that DispatchMService creates and hands to TaskHandlerThread.
 */
package kd.bos.pigeon.dispatch.mservice;

import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

public class DispatchTaskDTOWrapper {
  private final String tenantId;
  private final String accountId;
  private final DispatchTaskDTO<?> taskDTO;

  public DispatchTaskDTOWrapper(String tenantId, String accountId, DispatchTaskDTO<?> taskDTO) {
    this.tenantId = tenantId;
    this.accountId = accountId;
    this.taskDTO = taskDTO;
  }

  public String getTenantId() {
    return tenantId;
  }

  public String getAccountId() {
    return accountId;
  }

  public DispatchTaskDTO<?> getTaskDTO() {
    return taskDTO;
  }
}
