package mellalix.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * A source of database connections by connection ID.
 * <p>
 * The JDBC settings of each connection are given as properties named
 * <code>ID.url</code>, <code>ID.user</code> and <code>ID.password</code>.
 * A connection is opened on first request and the same open connection is
 * handed out again afterwards.
 * 
 */
public class ConnectionFactory {
  /** The JDBC settings. */
  private Properties config;
  /** Connections opened so far, by ID. */
  private Map<String,Connection> connections = new HashMap<String,Connection>();

  /**
   * Sets the JDBC settings of the connections.
   * @param config the connection properties
   */
  public synchronized void setProperties(Properties config) {
    // Connections already opened stay in the map and are not closed.
    this.config = config;
  }

  /**
   * Returns the open connection with the specified ID.
   * @param id the connection ID
   * @return the connection, or null if the ID is not configured or the
   * connection cannot be opened
   */
  public synchronized Connection getConnection(String id) {
    // An unknown ID or unset properties give null rather than an exception.
    if (id == null || config == null)
      return null;
    String url = config.getProperty(id + ".url");
    if (url == null)
      return null;
    // Every caller asking for the same ID gets the same Connection object.
    Connection c = connections.get(id);
    try {
      // A closed connection is reopened and replaces the old entry.
      if (c == null || c.isClosed()) {
        c = DriverManager.getConnection(url,
            config.getProperty(id + ".user"), config.getProperty(id + ".password"));
        connections.put(id, c);
      }
    } catch (SQLException e) {
      Logger.getLogger(getClass().getName()).severe(
          "Unable to open database connection '" + id + "': " + e.getMessage());
      // Nothing is stored on failure, so the next call tries to open it again.
      return null;
    }
    return c;
  }
}
