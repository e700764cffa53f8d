// Stands in for the platform's ThreadPool: runs tasks on a java.util.concurrent executor.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

public class ThreadPool {
  private final ExecutorService executorService;

  ThreadPool(ExecutorService executorService) {
    this.executorService = executorService;
  }

  public void execute(Runnable runnable) {
    executorService.execute(runnable);
  }
}
