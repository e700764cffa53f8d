// Stands in for the platform's KDThreadPoolEnum: the names of the resource-balanced pools.
package kd.bos.resource.balancer.allocator.threadpool;

public enum KDThreadPoolEnum {
  MQ("mq");

  private final String resourceName;

  KDThreadPoolEnum(String resourceName) {
    this.resourceName = resourceName;
  }

  public String getResourceName() {
    return resourceName;
  }
}
