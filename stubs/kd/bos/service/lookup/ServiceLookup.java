// Stands in for the platform's ServiceLookup: the app that serves an app id when apps are deployed split.
package kd.bos.service.lookup;

public class ServiceLookup {

  public static String getServiceAppId(String appId) {
    return System.getProperty("service.appId." + appId, appId);
  }
}
