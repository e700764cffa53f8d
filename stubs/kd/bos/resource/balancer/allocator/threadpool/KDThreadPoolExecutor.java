// Stands in for the platform's KDThreadPoolExecutor: a thread per task up to its max, else rejected.
package kd.bos.resource.balancer.allocator.threadpool;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.exception.KDException;
import kd.bos.resource.balancer.ResourceBalanceErrorCode;

public class KDThreadPoolExecutor {
  private final ThreadPoolExecutor executor;

  public KDThreadPoolExecutor(String name, int coreSize, int maxSize) {
    executor = new ThreadPoolExecutor(coreSize, maxSize, 60, TimeUnit.SECONDS, new SynchronousQueue<>(),
        runnable -> {
          Thread thread = new Thread(runnable, name);
          thread.setDaemon(true);
          return thread;
        }, (runnable, pool) -> {
          throw new KDException(ResourceBalanceErrorCode.rejectedException);
        });
  }

  public void execute(Runnable runnable) {
    executor.execute(runnable);
  }
}
