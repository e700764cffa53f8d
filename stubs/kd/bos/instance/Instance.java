// Stands in for the platform's Instance: this node's settings, read from system properties on each call.
package kd.bos.instance;

public class Instance {

  public static String getInstanceId() {
    return System.getProperty("instance.id", "node-1");
  }

  public static boolean isAppSplit() {
    return Boolean.getBoolean("instance.appSplit");
  }

  public static String getAppName() {
    return System.getProperty("instance.appName", "mq");
  }

  public static String getHost() {
    return System.getProperty("instance.host", "localhost");
  }

  public static int getRpcPort() {
    return Integer.getInteger("instance.rpcPort", 8090);
  }
}
