/*
 * The pair of callbacks that ServiceInfoManager calls after a node joins or leaves its known set.
 */
package kd.bos.pigeon.core.support.instance;

public interface ServiceEventListener {

  void serviceUp(ServiceInfo serviceInfo);

  void serviceDown(ServiceInfo serviceInfo);
}
