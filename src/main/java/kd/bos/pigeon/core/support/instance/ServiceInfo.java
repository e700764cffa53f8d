package kd.bos.pigeon.core.support.instance;

import java.util.Objects;

// One node; two are the same node when their ip and rpc port are.
public class ServiceInfo {
  private final String appId;
  private final String ip;
  private final int rpcPort;
  // The task queue size that the node last reported in a dispatch response.
  private volatile int lastTaskQueueSize;

  public ServiceInfo(String appId, String ip, int rpcPort) {
    this.appId = appId;
    this.ip = ip;
    this.rpcPort = rpcPort;
  }

  public String getAppId() {
    return appId;
  }

  public String getIp() {
    return ip;
  }

  public int getRpcPort() {
    return rpcPort;
  }

  public int getLastTaskQueueSize() {
    return lastTaskQueueSize;
  }

  public void setLastTaskQueueSize(int lastTaskQueueSize) {
    this.lastTaskQueueSize = lastTaskQueueSize;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ServiceInfo)) {
      return false;
    }
    ServiceInfo that = (ServiceInfo) o;
    return rpcPort == that.rpcPort && Objects.equals(ip, that.ip);
  }

  @Override
  public int hashCode() {
    return Objects.hash(ip, rpcPort);
  }
}
