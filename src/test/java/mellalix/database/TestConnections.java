package mellalix.database;

import mellalix.util.Context;

import java.util.Properties;

/**
 * Puts a connection factory for the local v3nlp database (connection ID "v3nlp") in the
 * Context, as the programs do from their Spring configuration.
 */
public class TestConnections {

  public static ConnectionFactory register() {
    Properties p = new Properties();
    p.setProperty("v3nlp.url", "jdbc:mariadb://127.0.0.1:3306/v3nlp");
    p.setProperty("v3nlp.user", "root");
    ConnectionFactory factory = new ConnectionFactory();
    factory.setProperties(p);
    Context.getInstance().put("CONN_FACTORY_KEY", factory);
    return factory;
  }
}
