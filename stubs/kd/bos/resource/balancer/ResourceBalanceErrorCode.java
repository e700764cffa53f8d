// Stands in for the platform's ResourceBalanceErrorCode.
package kd.bos.resource.balancer;

import kd.bos.exception.ErrorCode;

public class ResourceBalanceErrorCode {
  public static final ErrorCode rejectedException = new ErrorCode("rejectedException",
      "no free thread in the resource-balanced pool");
}
