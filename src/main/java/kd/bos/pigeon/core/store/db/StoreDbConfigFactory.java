package kd.bos.pigeon.core.store.db;

public class StoreDbConfigFactory {

  /**
   * The JDBC URL of mq.pigeon.store.url.{bizType}, else of mq.pigeon.store.url.
   */
  public static IStoreDbConfig getDbConfigByBizType(String bizType) {
    String url = System.getProperty("mq.pigeon.store.url." + bizType,
        System.getProperty("mq.pigeon.store.url"));
    return () -> url;
  }
}
