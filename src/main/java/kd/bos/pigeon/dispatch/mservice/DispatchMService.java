package kd.bos.pigeon.dispatch.mservice;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

/**
 * What the platform's remote call reaches on a receiving node. The first call for a bizType creates
 * its task queue and DispatchService and starts its TaskHandlerThread.
 */
public class DispatchMService {
  private static final Map<String, DispatchService> DISPATCH_SERVICE_MAP = new ConcurrentHashMap<>();

  public static DispatchMServiceResponse dispatch(String bizType,
      List<DispatchTaskDTO<?>> dispatchTaskDTOList, List<Integer> indexList, int cacheQueueSize) {
    return DISPATCH_SERVICE_MAP.computeIfAbsent(bizType, key -> {
      HashQueue<String, DispatchTaskDTOWrapper> taskQueue = new HashQueue<>();
      TaskHandlerThread taskHandlerThread = new TaskHandlerThread(key, taskQueue);
      taskHandlerThread.setDaemon(true);
      taskHandlerThread.start();
      return new DispatchService(key, taskQueue);
    }).dispatch(dispatchTaskDTOList, indexList, cacheQueueSize);
  }
}
