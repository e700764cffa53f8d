package kd.bos.mq.pigeon;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.pigeon.core.support.instance.ServiceInfo;

// The queue names that each known node offers, as last asked.
public class PigeonQueueManager {
  private static final Map<ServiceInfo, Set<String>> QUEUE_NAME_CACHE = new ConcurrentHashMap<>();

  public static void cacheQueueNameSet(ServiceInfo serviceInfo, Set<String> queueNameSet) {
    QUEUE_NAME_CACHE.put(serviceInfo, queueNameSet);
  }

  public static void removeQueueNameSet(ServiceInfo serviceInfo) {
    QUEUE_NAME_CACHE.remove(serviceInfo);
  }

  public static Set<ServiceInfo> getQueueServiceInfoSet(String queueName) {
    return QUEUE_NAME_CACHE.entrySet().stream().filter(e -> e.getValue().contains(queueName))
        .map(Map.Entry::getKey).collect(Collectors.toSet());
  }

  // Another node's route calls this by name over the remote call.
  public static Set<String> mserviceGetQueueNameSet() {
    return new HashSet<>(PigeonConsumerManager.getQueueNameSet());
  }
}
