// Stands in for the platform's resource-balance Configs: read from a system property on each call.
package kd.bos.resource.balancer;

public class Configs {

  public static boolean isPigeonResourceBalanceEnable() {
    return Boolean.getBoolean("pigeon.resource.balance.enable");
  }
}
