/*
 * serviceUp and serviceDown change the shared set first and then notify every listener from
 * ServiceEventManager, so a listener already sees the updated set. The lookups return new sets
 * that callers may change freely.
 */
package kd.bos.pigeon.core.support.instance;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.instance.Instance;

/**
 * The nodes this one knows, kept up to date by the platform's discovery through serviceUp and
 * serviceDown.
 */
public class ServiceInfoManager {
  private static final Set<ServiceInfo> SERVICE_INFO_SET = ConcurrentHashMap.newKeySet();

  /**
   * Builds a new object on every call. Because equality is by ip and rpc port, it equals the entry
   * that serviceUp added for this node.
   */
  public static ServiceInfo getCurrServiceInfo() {
    return new ServiceInfo(Instance.getAppName(), Instance.getHost(), Instance.getRpcPort());
  }

  public static Set<ServiceInfo> getServiceInfoSetByAppId(String appId) {
    return SERVICE_INFO_SET.stream().filter(e -> Objects.equals(appId, e.getAppId()))
        .collect(Collectors.toSet());
  }

  public static Set<ServiceInfo> getCopyAllServiceInfoSet() {
    return new HashSet<>(SERVICE_INFO_SET);
  }

  public static void serviceUp(ServiceInfo serviceInfo) {
    SERVICE_INFO_SET.add(serviceInfo);
    ServiceEventManager.getListeners().forEach(e -> e.serviceUp(serviceInfo));
  }

  public static void serviceDown(ServiceInfo serviceInfo) {
    SERVICE_INFO_SET.remove(serviceInfo);
    ServiceEventManager.getListeners().forEach(e -> e.serviceDown(serviceInfo));
  }
}
