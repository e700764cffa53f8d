/*
 * Checks DefaultAppIdDispatchRoute and DispatchMinMessageSizeLoadBalance through the static
 * registries they read. Before each route, nodes go into ServiceInfoManager and their offered
 * queue names into PigeonQueueManager. Those registries keep their state between tests, so each
 * test uses its own node ips and queue names, and the app-split property is cleared in finally.
 */
package kd.bos.pigeon.dispatch.tranformation;

import static kd.bos.pigeon.dispatch.support.DispatchTaskResultVO.DispatchTaskFailTranformation.ROUTE_NOCONSUMER;
import static kd.bos.pigeon.dispatch.support.DispatchTaskResultVO.DispatchTaskFailTranformation.ROUTE_NOSERVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.mq.pigeon.PigeonConsumerManager;
import kd.bos.mq.pigeon.PigeonQueueManager;
import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;
import kd.bos.pigeon.dispatch.tranformation.lb.DispatchMinMessageSizeLoadBalance;
import kd.bos.pigeon.dispatch.tranformation.route.DefaultAppIdDispatchRoute;

public class RouteAndLoadBalanceTest {
  private final DefaultAppIdDispatchRoute route = new DefaultAppIdDispatchRoute();

  private static DispatchTaskDTO<?> task(String queueName, String appId) {
    return new DispatchTaskDTO<>(1L, queueName, appId, new PigeonMessageDTO(1L, "m"));
  }

  @Test
  public void routesInClusterAndWithAppsSplit() {
    // Same port but different ips, so a and b are distinct nodes.
    ServiceInfo a = new ServiceInfo("app", "node-a", 1);
    ServiceInfo b = new ServiceInfo("app", "node-b", 1);
    ServiceInfoManager.serviceUp(a);
    ServiceInfoManager.serviceUp(b);
    PigeonQueueManager.cacheQueueNameSet(a, Collections.singleton("invoices"));
    PigeonQueueManager.cacheQueueNameSet(b, Collections.singleton("audit"));
    // Only a offers invoices; with apps not split, a task with a null app id still routes.
    assertEquals(Collections.singletonList(a), route.route(task("invoices", null), new DispatchTaskResultVO<>()));

    DispatchTaskResultVO<?> result = new DispatchTaskResultVO<>();
    // No known node offers nobody, so route returns null, records ROUTE_NOCONSUMER and marks the
    // route unsuccessful.
    assertNull(route.route(task("nobody", null), result));
    assertEquals(ROUTE_NOCONSUMER, result.getFailTranformation());
    assertFalse(result.getRouteResultVO().isSuccess());

    System.setProperty("instance.appSplit", "true");
    try {
      result = new DispatchTaskResultVO<>();
      // With apps split, no known node has the app id noapp, which gives ROUTE_NOSERVICE.
      assertNull(route.route(task("invoices", "noapp"), result));
      assertEquals(ROUTE_NOSERVICE, result.getFailTranformation());
      // other offers shared but has a different app id and was never announced through serviceUp.
      // Caching shared for a replaces its earlier invoices set.
      ServiceInfo other = new ServiceInfo("other", "node-o", 1);
      PigeonQueueManager.cacheQueueNameSet(other, Collections.singleton("shared"));
      PigeonQueueManager.cacheQueueNameSet(a, Collections.singleton("shared"));
      // Only a matches both the queue and the app id.
      assertEquals(Collections.singletonList(a), route.route(task("shared", "app"), new DispatchTaskResultVO<>()));
    } finally {
      System.clearProperty("instance.appSplit");
    }
  }

  @Test
  public void cacheMissAsksNodesAndNodeDownLeavesCache() {
    ServiceInfo c = new ServiceInfo("app", "node-c", 1);
    ServiceInfoManager.serviceUp(c);
    // c has no cached queue names, so the route must ask the nodes. mserviceGetQueueNameSet
    // answers from this process's consumers, where remote was just registered.
    PigeonConsumerManager.registerConsumer("remote", m -> { }, 1, 1);
    assertTrue(route.route(task("remote", null), new DispatchTaskResultVO<>()).contains(c));
    ServiceInfoManager.serviceDown(c);
    // After serviceDown, the queue cache is expected to have dropped c.
    assertFalse(PigeonQueueManager.getQueueServiceInfoSet("remote").contains(c));
  }

  @Test
  public void loadBalancePicksSmallestLastQueueSize() {
    List<ServiceInfo> serviceInfoList = new ArrayList<>();
    // Distinct ips keep the three nodes unequal; with sizes 5, 1 and 3, the node with size 1
    // should be picked.
    for (int size : new int[]{5, 1, 3}) {
      ServiceInfo serviceInfo = new ServiceInfo("app", "node-" + size, 1);
      serviceInfo.setLastTaskQueueSize(size);
      serviceInfoList.add(serviceInfo);
    }
    assertEquals(1, new DispatchMinMessageSizeLoadBalance()
        .select(serviceInfoList, task("invoices", null), new DispatchTaskResultVO<>()).getLastTaskQueueSize());
  }
}
