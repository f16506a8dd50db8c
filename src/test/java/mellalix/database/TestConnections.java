package mellalix.database;

import mellalix.util.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.StringJoiner;

/**
 * Puts a connection factory for the local v3nlp database (connection ID "v3nlp") in the
 * Context, as the programs do from their Spring configuration; and reads what the tests wrote.
 */
public class TestConnections {

  public static ConnectionFactory register() {
    Properties p = new Properties();
    p.setProperty("v3nlp.url", "jdbc:mariadb://127.0.0.1:3306/v3nlp");
    p.setProperty("v3nlp.user", "root");
    ConnectionFactory factory = new ConnectionFactory();
    factory.setProperties(p);
    // This replaces whatever factory the Context held before. DBRepositoryTest puts null under the
    // same key.
    Context.getInstance().put("CONN_FACTORY_KEY", factory);
    return factory;
  }

  /** The rows of a query: columns joined by spaces, rows by commas. */
  public static String rows(Connection c, String sql, Object... args) throws SQLException {
    PreparedStatement ps = c.prepareStatement(sql);
    for (int i = 0; i < args.length; i++) {
      // JDBC parameters are numbered from 1.
      ps.setObject(i + 1, args[i]);
    }
    ResultSet rs = ps.executeQuery();
    // An empty result gives "".
    StringJoiner all = new StringJoiner(",");
    while (rs.next()) {
      StringJoiner row = new StringJoiner(" ");
      for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
        // A SQL NULL becomes the text "null" in the row.
        row.add(rs.getString(i));
      }
      all.add(row.toString());
    }
    return all.toString();
  }
}
