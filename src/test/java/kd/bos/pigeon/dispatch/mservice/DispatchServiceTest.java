/*
 * Drives DispatchMService and TaskHandlerThread against an in-memory H2 store and checks what they
 * accept, reject, run and write back. All tests share one database, the static consumer registry
 * and the single DispatchService that the first dispatch for test creates, so each test uses its
 * own queue names and message ids.
 */
package kd.bos.pigeon.dispatch.mservice;

import static kd.bos.pigeon.dispatch.support.DispatchTaskResultVO.DispatchTaskFailTranformation.ROUTE_NOCONSUMER;
import static kd.bos.pigeon.dispatch.support.DispatchTaskResultVO.DispatchTaskFailTranformation.RPC_OVERCONCURRENCY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

import com.codahale.metrics.Gauge;

import kd.bos.exception.KDException;
import kd.bos.metric.MetricSystem;
import kd.bos.mq.pigeon.PigeonConsumerManager;
import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.core.store.db.StoreDbConfigFactory;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;
import kd.bos.resource.balancer.KDThreadPoolFactory;
import kd.bos.resource.balancer.allocator.threadpool.KDThreadPoolEnum;
import kd.bos.resource.balancer.allocator.threadpool.KDThreadPoolExecutor;

public class DispatchServiceTest {
  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so rows inserted
   * here are visible to the code under test, which opens its own connections.
   */
  private static final String URL =
      "jdbc:h2:mem:dispatch;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:pigeon_queue_message.sql'";

  @BeforeClass
  public static void setUp() {
    System.setProperty("mq.pigeon.store.url.test", URL);
    PigeonRequestContextUtil.createDbRequestContext("tenant", "account");
  }

  /**
   * Positional insert: the fourth value, other, is expected to land in instance_id, which is
   * checked later through row(4).
   */
  private static void insert(long id, String status, int reConsumeTime) throws Exception {
    try (Connection connection = DriverManager.getConnection(URL); PreparedStatement statement =
        connection.prepareStatement("INSERT INTO pigeon_queue_message VALUES (?, ?, ?, 'other')")) {
      statement.setLong(1, id);
      statement.setString(2, status);
      statement.setInt(3, reConsumeTime);
      statement.execute();
    }
  }

  private static QueueMessageEntity row(long id) {
    return QueueMessageEntityHelper.query(StoreDbConfigFactory.getDbConfigByBizType("test"), id);
  }

  private static DispatchTaskDTO<?> task(long id, String queueName) {
    return new DispatchTaskDTO<>(id, queueName, null, new PigeonMessageDTO(id, "m" + id));
  }

  /**
   * Polls every 50 ms for up to 100 tries, about five seconds, then asserts once more so that a
   * timeout fails the test.
   */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean());
  }

  @Test
  public void dispatchAcceptsRejectsRunsAndCounts() throws Exception {
    BlockingQueue<Long> consumed = new LinkedBlockingQueue<>();
    // orders can run one task at a time and hold two, which is enough for tasks 1 and 4.
    PigeonConsumerManager.registerConsumer("orders", m -> consumed.add(m.getId()), 1, 2);
    // full has no waiting slot, so task 3 is expected to be rejected with RPC_OVERCONCURRENCY.
    PigeonConsumerManager.registerConsumer("full", m -> { }, 1, 0);
    insert(1, "ready", 0);
    insert(4, "received", 0);
    // Index 6 is task 2, whose queue none has no consumer, and index 7 is task 3. The response
    // reports these indexes, not positions in the list.
    DispatchMServiceResponse response = DispatchMService.dispatch("test", Arrays.asList(task(1, "orders"),
        task(2, "none"), task(3, "full"), task(4, "orders")), Arrays.asList(5, 6, 7, 8), 2);

    assertFalse(response.isAllReceive());
    assertEquals(Arrays.asList(6, 7), response.getRejectIndexList());
    assertEquals(Arrays.asList(ROUTE_NOCONSUMER, RPC_OVERCONCURRENCY), response.getRejectReasonList());
    assertFalse(response.isCacheQueueSizeMatch());
    assertEquals("received", row(1).getStatus());
    assertEquals("node-1", row(1).getInstanceId());
    // Row 4 was already received, and its instance id is expected to stay other, so accepting the
    // task does not rewrite that row.
    assertEquals("other", row(4).getInstanceId());
    // Both orders tasks are consumed in order, even though row 4 was not updated.
    assertEquals(Long.valueOf(1), consumed.poll(5, TimeUnit.SECONDS));
    assertEquals(Long.valueOf(4), consumed.poll(5, TimeUnit.SECONDS));
    Gauge<?> gauge = MetricSystem.getRegistry().getGauges().get("kd.metrics.mq.pigeon.received.message.size");
    assertTrue((Integer) gauge.getValue() >= 2);
    assertEquals(0, gauge.getValue());
  }

  @Test
  public void queueAtConcurrencyLimitHoldsTaskUntilRunningOneFinishes() throws Exception {
    CompletableFuture<Void> release = new CompletableFuture<>();
    BlockingQueue<Long> consumed = new LinkedBlockingQueue<>();
    // The consumer blocks until release completes, holding the one concurrency slot that slow has.
    PigeonConsumerManager.registerConsumer("slow", m -> {
      consumed.add(m.getId());
      release.join();
    }, 1, 2);
    // No rows exist for ids 10 and 11, so only consumption is checked here.
    DispatchMService.dispatch("test", Arrays.asList(task(10, "slow"), task(11, "slow")), Arrays.asList(0, 1), 0);
    assertEquals(Long.valueOf(10), consumed.poll(5, TimeUnit.SECONDS));
    // With a concurrency of 1, task 11 must stay queued while task 10 is still running.
    assertNull(consumed.poll(300, TimeUnit.MILLISECONDS));
    release.complete(null);
    assertEquals(Long.valueOf(11), consumed.poll(5, TimeUnit.SECONDS));
  }

  @Test
  public void lostConcurrencyPutsRowBackReadyOrRetry() throws Exception {
    // Both rows are received and differ only in reConsumeTime: the row with 0 is expected to go
    // back to ready and the row with 1 to retry.
    insert(20, "received", 0);
    insert(21, "received", 1);
    // A separate queue and handler thread, apart from the one DispatchMService made. gone has no
    // registered consumer, so getConcurrency returns null for it.
    HashQueue<String, DispatchTaskDTOWrapper> taskQueue = new HashQueue<>();
    taskQueue.put("gone", new DispatchTaskDTOWrapper("tenant", "account", task(20, "gone")));
    taskQueue.put("gone", new DispatchTaskDTOWrapper("tenant", "account", task(21, "gone")));
    TaskHandlerThread taskHandlerThread = new TaskHandlerThread("test", taskQueue);
    taskHandlerThread.setDaemon(true);
    taskHandlerThread.start();
    // Waiting on 21 alone relies on 20, which was put first, having been handled by then.
    await(() -> "retry".equals(row(21).getStatus()));
    assertEquals("ready", row(20).getStatus());
  }

  @Test
  public void poolRejectionPutsRowBackAndReturnsSlots() throws Exception {
    CompletableFuture<Void> release = new CompletableFuture<>();
    // Fills the MQ pool with tasks that block until release; once the pool refuses one, the caught
    // exception ends the loop.
    KDThreadPoolExecutor pool = KDThreadPoolFactory.getOrCreate(KDThreadPoolEnum.MQ.getResourceName(), 5, 32);
    try {
      for (int i = 0; i < 100; i++) {
        pool.execute(release::join);
      }
    } catch (KDException e) {
      // every thread of the pool is busy now
    }
    // Turns on the resource-balancing path; finally clears it again so that later tests run
    // without it.
    System.setProperty("pigeon.resource.balance.enable", "true");
    try {
      PigeonConsumerManager.registerConsumer("balanced", m -> { }, 1, 1);
      insert(30, "ready", 0);
      DispatchMService.dispatch("test", Collections.singletonList(task(30, "balanced")),
          Collections.singletonList(0), 0);
      // The waiting slot taken when the task was accepted must come back to 1 once the pool
      // refuses the task.
      await(() -> PigeonConsumerManager.getWaiting("balanced").get() == 1);
      assertEquals("ready", row(30).getStatus());
      assertEquals(1, PigeonConsumerManager.getConcurrency("balanced").get());
    } finally {
      System.clearProperty("pigeon.resource.balance.enable");
      // Frees the blocked pool threads so the shared pool can be used after this test.
      release.complete(null);
    }
  }
}
