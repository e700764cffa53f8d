/*
 * Changes statuses on pigeon_queue_message and reads single rows, opening a new JDBC connection
 * from the config's URL on every call. updateList and update build IN lists of placeholders with
 * marks and hand their values, in placeholder order, to execute, which binds and runs the
 * statement. query maps one row into a QueueMessageEntity. Because of the status guard in each
 * UPDATE, a row whose current status is not in fromStatuses is left as it is, and neither method
 * reports how many rows changed.
 */
package kd.bos.pigeon.core.store.db.helper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;

/**
 * Reads and writes pigeon_queue_message; the schema is pigeon_queue_message.sql.
 */
public class QueueMessageEntityHelper {

  /**
   * Sets status and instance id on the rows of ids whose status is one of fromStatuses.
   */
  public static void updateList(IStoreDbConfig config, List<Long> ids, String status,
      String[] fromStatuses, String instanceId) {
    // An empty id list would produce IN (), which SQL rejects, so nothing is sent.
    if (ids.isEmpty()) {
      return;
    }
    // Values must follow the placeholder order: status, instance id, each id, then each
    // from-status. For ids [1, 4] and from-statuses [ready, retry] that makes six values.
    List<Object> params = new ArrayList<>(Arrays.asList(status, instanceId));
    params.addAll(ids);
    params.addAll(Arrays.asList(fromStatuses));
    execute(config, "UPDATE pigeon_queue_message SET status = ?, instance_id = ? WHERE id IN ("
        + marks(ids.size()) + ") AND status IN (" + marks(fromStatuses.length) + ")", params);
  }

  public static void update(IStoreDbConfig config, Long id, String status, String[] fromStatuses) {
    List<Object> params = new ArrayList<>(Arrays.asList(status, id));
    params.addAll(Arrays.asList(fromStatuses));
    execute(config, "UPDATE pigeon_queue_message SET status = ? WHERE id = ? AND status IN ("
        + marks(fromStatuses.length) + ")", params);
  }

  /**
   * @return the row of the id, or null when there is none
   */
  public static QueueMessageEntity query(IStoreDbConfig config, Long id) {
    try (Connection connection = DriverManager.getConnection(config.getUrl());
        PreparedStatement statement = connection.prepareStatement(
            "SELECT status, reconsume_time, instance_id FROM pigeon_queue_message WHERE id = ?")) {
      statement.setLong(1, id);
      try (ResultSet resultSet = statement.executeQuery()) {
        // Only the first matching row is read; when there is no row, the method returns null.
        return resultSet.next() ? new QueueMessageEntity(resultSet.getString(1),
            resultSet.getInt(2), resultSet.getString(3)) : null;
      }
    } catch (SQLException e) {
      // SQLException is wrapped unchecked, so callers see an IllegalStateException.
      throw new IllegalStateException(e);
    }
  }

  private static void execute(IStoreDbConfig config, String sql, List<Object> params) {
    try (Connection connection = DriverManager.getConnection(config.getUrl());
        PreparedStatement statement = connection.prepareStatement(sql)) {
      for (int i = 0; i < params.size(); i++) {
        statement.setObject(i + 1, params.get(i));
      }
      statement.executeUpdate();
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * For a count of 3 this gives "?, ?, ?".
   */
  private static String marks(int count) {
    return String.join(", ", Collections.nCopies(count, "?"));
  }
}
