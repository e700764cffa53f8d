// Stands in for the platform's RequestContext: the tenant and account of the current thread.
package kd.bos.context;

public class RequestContext {
  private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

  private final String tenantId;
  private final String accountId;

  public RequestContext(String tenantId, String accountId) {
    this.tenantId = tenantId;
    this.accountId = accountId;
  }

  public static RequestContext get() {
    return CURRENT.get();
  }

  public static void set(RequestContext requestContext) {
    CURRENT.set(requestContext);
  }

  public String getTenantId() {
    return tenantId;
  }

  public String getAccountId() {
    return accountId;
  }
}
