/*
 * Checks that DBRepository reads report IDs and texts from a configured table, through the
 * connection factory that TestConnections places in the Context. It also checks that it fails with
 * InitializationException once no factory is registered.
 */
package mellalix.repository;

import static org.junit.Assert.assertEquals;

import mellalix.database.TestConnections;
import mellalix.repository.to.ReportID;
import mellalix.util.Context;
import mellalix.util.InitializationException;

import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class DBRepositoryTest {

  /**
   * The connection id "v3nlp" matches the factory registered by TestConnections. The id and text
   * fields name the columns of TestReports.
   */
  private DBRepository repository() {
    Properties p = new Properties();
    p.setProperty("id", "db");
    p.setProperty("connection.id", "v3nlp");
    p.setProperty("db.table", "TestReports");
    p.setProperty("report.id.field", "id");
    p.setProperty("report.text.field", "text");
    DBRepository r = new DBRepository();
    r.setProperties(p);
    return r;
  }

  @Test
  public void returnsTheRowsOfTheReportTable() throws Exception {
    // A temporary copy of the Reports table lives on the factory's one connection only.
    Statement s = TestConnections.register().getConnection("v3nlp").createStatement();
    s.execute("CREATE TEMPORARY TABLE TestReports LIKE Reports");
    // The INSERT has no column list, so it works only while Reports has exactly the id and text
    // columns, in that order.
    s.execute("INSERT INTO TestReports VALUES (7, 'Chest pain.'), (9, 'Cough.')");
    DBRepository r = repository();
    List<ReportID> ids = r.getReportIDs();
    // The IDs come back in the order 7, 9, and the second one reads the text of row 9.
    assertEquals("[7, 9]", ids.stream().map(ReportID::getId).toList().toString());
    assertEquals("Cough.", r.getReport(ids.get(1)).getText());
  }

  @Test(expected = InitializationException.class)
  public void failsWithoutAConnectionFactory() throws Exception {
    // The Context is process-wide. The other test registers the factory again itself, so clearing
    // it here does not depend on test order.
    Context.getInstance().put("CONN_FACTORY_KEY", null);
    repository().getReportIDs();
  }
}
