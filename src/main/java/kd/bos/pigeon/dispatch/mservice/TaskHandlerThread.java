/*
 * One long-running thread per bizType drains the HashQueue that DispatchService fills. For each
 * task it takes a per-queue concurrency permit and runs the message delivery on a worker pool: the
 * resource-balanced MQ pool when the config enables it, otherwise a plain cached pool. When a
 * queue has no permit, its tasks are pushed behind other queues' tasks, and a repeated miss on the
 * same queue parks the thread for 50 ms. A worker, or a failed submit, returns both the permit and
 * the waiting slot reserved in DispatchService. Tasks whose queue has no concurrency counter, or
 * that the pool rejects, go back to the store as READY or RETRY.
 */
package kd.bos.pigeon.dispatch.mservice;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metric.Gauger;
import kd.bos.metric.MetricSystem;
import kd.bos.mq.pigeon.PigeonConsumerManager;
import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.StoreDbConfigFactory;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;
import kd.bos.resource.balancer.Configs;
import kd.bos.resource.balancer.KDThreadPoolFactory;
import kd.bos.resource.balancer.ResourceBalanceErrorCode;
import kd.bos.resource.balancer.allocator.threadpool.KDThreadPoolEnum;
import kd.bos.resource.balancer.allocator.threadpool.KDThreadPoolExecutor;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

class TaskHandlerThread extends Thread {
  private static final Log LOGGER = LogFactory.getLog(TaskHandlerThread.class);
  /**
   * Read once at class load and parsed by both pools below; a non-numeric value makes class
   * initialisation fail.
   */
  private static final String maxPoolCount = System.getProperty("mq.consumer.maxpoolsize", "32");
  //兼容未接入资源平衡架构的情况下，使用该线程池
  private static final ThreadPool originThreadPool = ThreadPools
      .newCachedThreadPool("MqConsumer", 5, Integer.parseInt(maxPoolCount));

  private static final KDThreadPoolExecutor multiTenantThreadPool = KDThreadPoolFactory
      .getOrCreate(KDThreadPoolEnum.MQ.getResourceName(), 5, Integer.parseInt(maxPoolCount));

  /**
   * Counts tasks handed to a pool since the metric was last read.
   */
  private static final AtomicInteger receivedMessageSize = new AtomicInteger(0);

  static {
    MetricSystem.gauge("kd.metrics.mq.pigeon.received.message.size", () -> {
      // 每次拉去一次后，将其归零
      Gauger<Integer> metricsObj = new Gauger<>();
      // getAndSet(0) means each read reports the count since the previous read and starts the next
      // count from zero.
      metricsObj.setValueSupplier(() -> receivedMessageSize.getAndSet(0));
      return metricsObj;
    });
  }

  private final String threadName;
  private final String bizType;
  private final HashQueue<String, DispatchTaskDTOWrapper> taskQueue;
  /**
   * Number of runnables from this thread that are currently running on a pool; it rises at the
   * start of the runnable and falls in its finally.
   */
  private final AtomicInteger activeThreadCount;

  public TaskHandlerThread(String bizType, HashQueue<String, DispatchTaskDTOWrapper> taskQueue) {
    super("TaskHandlerThread_" + bizType);
    this.threadName = "TaskHandlerThread_" + bizType;
    this.bizType = bizType;
    this.taskQueue = taskQueue;
    this.activeThreadCount = new AtomicInteger(0);
  }

  @Override
  public void run() {
    // Queues found with no permit on their last attempt. The first miss moves straight on to the
    // next task; a miss while the queue is already recorded parks for 50 ms.
    Set<String> waitQueueSet = new HashSet<>();
    for (; ; ) {
      DispatchTaskDTOWrapper taskDTOWrapper = null;
      try {
        taskDTOWrapper = taskQueue.take();
        String queueName = taskDTOWrapper.getTaskDTO().getQueueName();
        AtomicInteger concurrency = PigeonConsumerManager.getConcurrency(queueName);
        if (concurrency == null) {
          LOGGER.info("queueName={} lose concurrency", queueName);
          //直接返回MQ再次调度
          returnSchedule(taskDTOWrapper);
          continue;
        }

        if (concurrency.get() < 1) {
          //超过并发数，保留在内存，同时将同队列任务放回taskQueue的尾端
          taskQueue.addFirst(queueName, taskDTOWrapper);
          taskQueue.moveMatchToEnd(queueName,
              taskWrapper -> Objects
                  .equals(queueName, taskWrapper.getTaskDTO()
                      .getQueueName()));
          if (waitQueueSet.contains(queueName)) {
            LockSupport.parkNanos(50_000_000L);
          } else {
            waitQueueSet.add(queueName);
            continue;
          }
        } else {
          // Clearing the entry means a later shortage on this queue again gets one pass without
          // parking.
          waitQueueSet.remove(queueName);
          // The permit taken here is returned in the runnable's finally, or in the submit catch
          // below when the pool does not accept the task.
          concurrency.decrementAndGet();
          //设置上下文
          PigeonRequestContextUtil
              .createDbRequestContext(taskDTOWrapper.getTenantId(), taskDTOWrapper.getAccountId());
          // A separate local is needed because taskDTOWrapper is assigned twice per loop and so
          // cannot be captured by the lambda.
          DispatchTaskDTOWrapper innerTaskDTOWrapper = taskDTOWrapper;
          try {
            Runnable runnable = () -> {
              try {
                activeThreadCount.incrementAndGet();
                DispatchTaskDTO<?> taskDTO = innerTaskDTOWrapper.getTaskDTO();
                PigeonConsumerManager
                    .innerHandleDelivery(bizType, queueName, (PigeonMessageDTO) taskDTO.getT());
              } catch (Exception e) {
                LOGGER.error("handleMessageError", e);
              } finally {
                //任务结束后在子线程中归还并发数
                concurrency.incrementAndGet();
                // Returns the waiting slot that DispatchService.dispatch reserved for this task.
                PigeonConsumerManager.getWaiting(queueName).incrementAndGet();
                activeThreadCount.decrementAndGet();
              }
            };
            // Counted before execute, so an attempted submit that the pool rejects is still
            // counted.
            receivedMessageSize.incrementAndGet();
            // 这里不需要try catch，任何task提交exception交由外层捕获
            if (Configs.isPigeonResourceBalanceEnable()) {
              multiTenantThreadPool.execute(runnable);
            } else {
              originThreadPool.execute(runnable);
            }
          } catch (Throwable t) {
            // 线程池拒绝时，返回MQ再次调度
            if (t instanceof KDException) {
              KDException kdException = (KDException) t;
              // Only a KDException with the rejection code sends the message back to the store;
              // for any throwable, the permit and slot are still returned below.
              if (kdException.getErrorCode() == ResourceBalanceErrorCode.rejectedException) {
                if (taskDTOWrapper != null) {
                  returnSchedule(taskDTOWrapper);
                }
              }
            }
            concurrency.incrementAndGet();
            PigeonConsumerManager.getWaiting(queueName).incrementAndGet();
          }
        }
      } catch (Throwable t) {
        // The catch-all keeps the loop alive, so an error on one task never ends the thread.
        LOGGER.error("TaskHandlerThread run error", t);
      }
    }
  }

  /**
   * Re-reads the message row to choose its status: READY when it has never been re-consumed, and
   * RETRY when reConsumeTime is above 0 (for example, 2 gives RETRY). It then updates the row,
   * passing RECEIVED as the expected current status, so the message can be dispatched again. The
   * tenant and account context is set first because the lookup and update need it.
   */
  private void returnSchedule(DispatchTaskDTOWrapper taskDTOWrapper) {
    PigeonRequestContextUtil
        .createDbRequestContext(taskDTOWrapper.getTenantId(), taskDTOWrapper.getAccountId());
    IStoreDbConfig storeDbConfig = StoreDbConfigFactory.getDbConfigByBizType(bizType);
    QueueMessageEntity messageEntity = QueueMessageEntityHelper
        .query(storeDbConfig, taskDTOWrapper.getTaskDTO().getId());
    int reConsumeTime = messageEntity.getReConsumeTime();

    String updateStatus = MessageStatus.READY.getDesc();
    if (reConsumeTime > 0) {
      updateStatus = MessageStatus.RETRY.getDesc();
    }
    QueueMessageEntityHelper.update(storeDbConfig, taskDTOWrapper.getTaskDTO().getId(),
        updateStatus, new String[]{MessageStatus.RECEIVED.getDesc()});
  }

  public int getActiveThreadCount() {
    return activeThreadCount.get();
  }
}
