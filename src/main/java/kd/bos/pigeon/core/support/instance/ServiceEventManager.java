/*
 * Registry of node-event listeners keyed by name. Registering under a name already in use replaces
 * the earlier listener, and ServiceInfoManager passes each up or down event to every listener held
 * here.
 */
package kd.bos.pigeon.core.support.instance;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceEventManager {
  private static final Map<String, ServiceEventListener> LISTENER_MAP = new ConcurrentHashMap<>();

  public static void registerListener(String name, ServiceEventListener listener) {
    LISTENER_MAP.put(name, listener);
  }

  static Collection<ServiceEventListener> getListeners() {
    return LISTENER_MAP.values();
  }
}
