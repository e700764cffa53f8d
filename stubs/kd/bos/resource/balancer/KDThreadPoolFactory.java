// Stands in for the platform's KDThreadPoolFactory: one resource-balanced pool per name.
package kd.bos.resource.balancer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.resource.balancer.allocator.threadpool.KDThreadPoolExecutor;

public class KDThreadPoolFactory {
  private static final Map<String, KDThreadPoolExecutor> POOLS = new ConcurrentHashMap<>();

  public static KDThreadPoolExecutor getOrCreate(String name, int coreSize, int maxSize) {
    return POOLS.computeIfAbsent(name, key -> new KDThreadPoolExecutor(key, coreSize, maxSize));
  }
}
