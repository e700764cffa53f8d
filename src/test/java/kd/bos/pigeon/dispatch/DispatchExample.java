/*
 * Runs the dispatch path for bizType example inside one process, against an in-memory H2 store. It
 * inserts rows, routes each task, balances the routed tasks onto one node, sends them by remote
 * call, then waits for the consumer before printing row statuses and a gauge. Consumer
 * registration and serviceUp must come before routing, because the route looks for known nodes
 * that offer the task's queue.
 */
package kd.bos.pigeon.dispatch;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import kd.bos.metric.MetricSystem;
import kd.bos.mq.pigeon.PigeonConsumerManager;
import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.core.store.db.StoreDbConfigFactory;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;
import kd.bos.pigeon.dispatch.mservice.DispatchMService;
import kd.bos.pigeon.dispatch.mservice.DispatchMServiceResponse;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;
import kd.bos.pigeon.dispatch.tranformation.lb.DispatchMinMessageSizeLoadBalance;
import kd.bos.pigeon.dispatch.tranformation.route.DefaultAppIdDispatchRoute;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;

// Routes three tasks, sends the routed ones to the least loaded node and lets its consumer run them.
public class DispatchExample {

  public static void main(String[] args) throws Exception {
    String url = "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:pigeon_queue_message.sql'";
    // The suffix must equal the bizType passed to dispatch, so that
    // getDbConfigByBizType("example") resolves this URL.
    System.setProperty("mq.pigeon.store.url.example", url);
    // Counts down on the first consumption only, so main may stop waiting before the second orders
    // task has run.
    CountDownLatch consumed = new CountDownLatch(1);
    PigeonConsumerManager.registerConsumer("orders", m -> {
      System.out.println("consumed " + m.getBody());
      consumed.countDown();
    }, 1, 1);
    // Adds this node to the known set so that the route can return it.
    ServiceInfoManager.serviceUp(ServiceInfoManager.getCurrServiceInfo());
    PigeonRequestContextUtil.createDbRequestContext("tenant", "account");

    List<DispatchTaskDTO<?>> taskList = new ArrayList<>();
    List<Integer> indexList = new ArrayList<>();
    // Ends up as the candidate list of the last task that routed, or null if none did.
    List<ServiceInfo> serviceInfoList = null;
    DefaultAppIdDispatchRoute route = new DefaultAppIdDispatchRoute();
    for (long id = 1; id <= 3; id++) {
      // Inserts every row before routing so that the final loop finds a row for each id.
      try (Connection connection = DriverManager.getConnection(url); PreparedStatement statement =
          connection.prepareStatement("INSERT INTO pigeon_queue_message (id, status) VALUES (?, 'ready')")) {
        statement.setLong(1, id);
        statement.execute();
      }
      // Ids 1 and 2 go to orders. Id 3 names audit, which no consumer here registers, so it is
      // expected to print as not routed.
      DispatchTaskDTO<?> task = new DispatchTaskDTO<>(id, id < 3 ? "orders" : "audit", null,
          new PigeonMessageDTO(id, "message " + id));
      DispatchTaskResultVO<?> result = new DispatchTaskResultVO<>();
      List<ServiceInfo> routed = route.route(task, result);
      if (routed == null) {
        System.out.println("task " + id + " not routed: " + result.getFailTranformation());
      } else {
        serviceInfoList = routed;
        taskList.add(task);
        // The index travels with the task, and it is what the response lists among its rejects;
        // here it is the message id.
        indexList.add((int) id);
      }
    }
    // Needs at least one routed task: with none, serviceInfoList is null and taskList.get(0)
    // throws.
    ServiceInfo serviceInfo = new DispatchMinMessageSizeLoadBalance()
        .select(serviceInfoList, taskList.get(0), new DispatchTaskResultVO<>());
    // The call names the class and the method, passing bizType, the tasks, their indexes and a
    // cacheQueueSize of 1.
    DispatchMServiceResponse response = (DispatchMServiceResponse) EndPointInvokeServiceHelper.invoke(
        serviceInfo.getIp(), serviceInfo.getRpcPort(), DispatchMService.class.getName(), "dispatch",
        new Object[]{"example", taskList, indexList, 1});
    System.out.println(response + " rejected tasks " + response.getRejectIndexList() + ": "
        + response.getRejectReasonList());

    consumed.await();
    // Every id was inserted, so query returns a row for each one.
    for (long id = 1; id <= 3; id++) {
      System.out.println("message " + id + " is " + QueueMessageEntityHelper
          .query(StoreDbConfigFactory.getDbConfigByBizType("example"), id).getStatus());
    }
    System.out.println("received message gauge: " + MetricSystem.getRegistry().getGauges()
        .get("kd.metrics.mq.pigeon.received.message.size").getValue());
  }
}
