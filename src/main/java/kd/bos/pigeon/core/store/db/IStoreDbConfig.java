/*
 * Gives the JDBC URL that each store read and write connects to.
 */
package kd.bos.pigeon.core.store.db;

public interface IStoreDbConfig {

  String getUrl();
}
