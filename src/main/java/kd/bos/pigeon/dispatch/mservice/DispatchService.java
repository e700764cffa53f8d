/*
 * Takes a batch of dispatch tasks for one bizType and admits or refuses each one by its queue's
 * waiting counter. A task is refused if its queue has no consumer or no free slot. Accepted
 * messages are marked RECEIVED in the store, then wrapped with the caller's tenant and account and
 * put into the HashQueue that TaskHandlerThread drains. A slot reserved here is given back by
 * TaskHandlerThread, so both classes share PigeonConsumerManager's waiting counters. The response
 * lists refused indexes with reasons and reports whether the caller's cached queue count still
 * matches.
 */
package kd.bos.pigeon.dispatch.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.pigeon.PigeonConsumerManager;
import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.StoreDbConfigFactory;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.support.MessageStatus;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

public class DispatchService {
  private static final Log LOGGER = LogFactory.getLog(DispatchService.class);

  private String bizType;
  private HashQueue<String, DispatchTaskDTOWrapper> taskQueue;

  public DispatchService(String bizType, HashQueue<String, DispatchTaskDTOWrapper> taskQueue) {
    this.bizType = bizType;
    this.taskQueue = taskQueue;
  }

  /**
   * indexList must be at least as long as dispatchTaskDTOList, because position i of the batch is
   * reported as indexList.get(i). cacheQueueSize is compared with the number of queue names
   * PigeonConsumerManager knows.
   */
  public DispatchMServiceResponse dispatch(List<DispatchTaskDTO<?>> dispatchTaskDTOList,
      List<Integer> indexList, int cacheQueueSize) {
    DispatchMServiceResponse response = new DispatchMServiceResponse();
    // The context is read once on the calling thread. Its tenant and account are stamped on each
    // wrapper so the handler thread can rebuild the database context later.
    RequestContext requestContext = RequestContext.get();
    boolean isCacheQueueSizeMatch = true;

    List<Long> idList = new ArrayList<>(dispatchTaskDTOList.size());
    List<DispatchTaskDTOWrapper> receivedDTOList = new ArrayList<>(dispatchTaskDTOList.size());
    List<Integer> rejectIndexList = new ArrayList<>(dispatchTaskDTOList.size());
    List<DispatchTaskResultVO.DispatchTaskFailTranformation> rejectReasonList = new ArrayList<>(
        dispatchTaskDTOList.size());

    for (int index = 0; index < dispatchTaskDTOList.size(); index++) {
      DispatchTaskDTO<?> tempTaskDTO = dispatchTaskDTOList.get(index);
      String tempQueueName = tempTaskDTO.getQueueName();
      AtomicInteger tempWaiting = PigeonConsumerManager.getWaiting(tempQueueName);

      // A null waiting counter means no consumer is registered for the queue, which also marks the
      // caller's cache as out of step.
      if (tempWaiting == null) {
        LOGGER.info("consumer for {} is stop", tempQueueName);
        isCacheQueueSizeMatch = false;
        rejectIndexList.add(indexList.get(index));
        rejectReasonList.add(DispatchTaskResultVO.DispatchTaskFailTranformation.ROUTE_NOCONSUMER);
      } else if (tempWaiting.getAndUpdate(waiting -> waiting > 0 ? waiting - 1 : waiting) < 1) {
        rejectIndexList.add(indexList.get(index));
        rejectReasonList.add(DispatchTaskResultVO.DispatchTaskFailTranformation.RPC_OVERCONCURRENCY);
      } else {
        // The check above reserved a slot in one step. TaskHandlerThread returns it when the task
        // finishes or fails to submit.
        receivedDTOList.add(new DispatchTaskDTOWrapper(requestContext.getTenantId(),
            requestContext.getAccountId(), tempTaskDTO));
        // The payload is cast to PigeonMessageDTO, and its id is what the status update below keys
        // on.
        idList.add(((PigeonMessageDTO)tempTaskDTO.getT()).getId());
      }
    }

    // allReceive is set only when nothing was refused; otherwise the two parallel reject lists are
    // attached.
    if (rejectIndexList.size() == 0) {
      response.setAllReceive(true);
    } else {
      // 返回被拒绝请求的下标及原因
      response.setRejectIndexList(rejectIndexList);
      response.setRejectReasonList(rejectReasonList);
    }

    IStoreDbConfig dbConfig = StoreDbConfigFactory.getDbConfigByBizType(
        bizType);
    // The status update runs before any task is queued, so a task reaches the handler thread only
    // after its row was moved to RECEIVED. READY and RETRY are passed as the prior statuses, and
    // this instance's id is recorded.
    QueueMessageEntityHelper.updateList(dbConfig, idList, MessageStatus.RECEIVED.getDesc(),
        new String[]{MessageStatus.READY.getDesc(), MessageStatus.RETRY.getDesc()},
        Instance.getInstanceId());

    receivedDTOList.forEach(e -> {
      try {
        taskQueue.put(e.getTaskDTO().getQueueName(), e);
      } catch (InterruptedException e1) {
        // The row is RECEIVED and the slot reserved, so the task is kept and the interrupt restored.
        taskQueue.addFirst(e.getTaskDTO().getQueueName(), e);
        Thread.currentThread().interrupt();
      }
    });

    // Reports the whole queue size after insertion, including tasks left by earlier calls.
    response.setTaskQueueSize(taskQueue.size());
    // Both conditions must hold. For example, with no missing consumer, a cached count of 3
    // against 4 known queue names still gives false.
    response.setCacheQueueSizeMatch(
        isCacheQueueSizeMatch && cacheQueueSize == PigeonConsumerManager.getQueueNameSet().size());

    return response;
  }

}
