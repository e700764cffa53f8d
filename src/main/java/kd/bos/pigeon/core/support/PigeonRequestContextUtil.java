/*
 * Sets the calling thread's RequestContext to the given tenant and account; other threads are not
 * affected.
 */
package kd.bos.pigeon.core.support;

import kd.bos.context.RequestContext;

public class PigeonRequestContextUtil {

  public static void createDbRequestContext(String tenantId, String accountId) {
    RequestContext.set(new RequestContext(tenantId, accountId));
  }
}
