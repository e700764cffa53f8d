package kd.bos.mq.pigeon;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kd.bos.pigeon.core.data.PigeonMessageDTO;

// This node's consumers by queue name, with their free concurrency and waiting slots (null: no consumer).
public class PigeonConsumerManager {
  private static final Map<String, Consumer<PigeonMessageDTO>> CONSUMER_MAP = new ConcurrentHashMap<>();
  private static final Map<String, AtomicInteger> CONCURRENCY_MAP = new ConcurrentHashMap<>();
  private static final Map<String, AtomicInteger> WAITING_MAP = new ConcurrentHashMap<>();

  // concurrency: the queue's tasks that may run at once; waiting: those accepted and not finished.
  public static void registerConsumer(String queueName, Consumer<PigeonMessageDTO> consumer,
      int concurrency, int waiting) {
    CONCURRENCY_MAP.put(queueName, new AtomicInteger(concurrency));
    WAITING_MAP.put(queueName, new AtomicInteger(waiting));
    CONSUMER_MAP.put(queueName, consumer);
  }

  public static AtomicInteger getWaiting(String queueName) {
    return WAITING_MAP.get(queueName);
  }

  public static AtomicInteger getConcurrency(String queueName) {
    return CONCURRENCY_MAP.get(queueName);
  }

  public static Set<String> getQueueNameSet() {
    return CONSUMER_MAP.keySet();
  }

  public static void innerHandleDelivery(String bizType, String queueName, PigeonMessageDTO message) {
    CONSUMER_MAP.get(queueName).accept(message);
  }
}
