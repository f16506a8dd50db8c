/*
 * Checks that SessionDAO, using the Sessions table on connection "v3nlp", returns a new session
 * for the same client on each call.
 */
package mellalix.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import mellalix.database.TestConnections;
import mellalix.scheduler.to.Session;

import java.util.Properties;

import org.junit.Test;

public class SessionDAOTest {

	@Test
	public void givesTheSameClientTwoDifferentSessions() throws Exception {
		TestConnections.register();
		Properties p = new Properties();
		p.setProperty(SessionDAO.SESSION_DB_TABLE, "Sessions");
		p.setProperty(SessionDAO.SESSION_CONNECTION_ID, "v3nlp");
		SessionDAO dao = new SessionDAO();
		dao.setProperties(p);

		Session a = dao.getSession("test-client");
		Session b = dao.getSession("test-client");
		assertEquals("test-client", b.getClientId());
		// Distinct timestamps show that the second call does not hand back the first session.
		assertNotEquals(a.getTimestamp(), b.getTimestamp());
	}
}
