/*
 * Checks SchedulerDAO against a temporary copy of the Tasks table, on the one connection of the
 * registered factory. assignTasks must mark at most the given number of unassigned tasks as
 * assigned to a client. updateTasks must write status, client, message and last_updated back to a
 * task's row.
 */
package mellalix.scheduler;

import static org.junit.Assert.assertEquals;

import mellalix.database.TestConnections;
import mellalix.scheduler.to.Task;
import mellalix.scheduler.to.TaskState;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import org.junit.Test;

public class SchedulerDAOTest {

	@Test
	public void assignsAtMostLimitUnassignedTasksAndWritesUpdates() throws Exception {
		// A temporary copy of the Tasks table lives on the factory's one connection only.
		Statement s = TestConnections.register().getConnection("v3nlp").createStatement();
		s.execute("CREATE TEMPORARY TABLE TestTasks LIKE Tasks");
		// Task 2 starts as assigned with no client, so it is never picked.
		s.execute("INSERT INTO TestTasks (id, status) VALUES (1, 'U'), (2, 'A'), (3, 'U'), (4, 'U')");
		Properties p = new Properties();
		// The table and connection are named through SchedulerDAO's property keys.
		p.setProperty(SchedulerDAO.SCHEDULER_DB_TABLE, "TestTasks");
		p.setProperty(SchedulerDAO.SCHEDULER_CONNECTION_ID, "v3nlp");
		SchedulerDAO dao = new SchedulerDAO();
		dao.setProperties(p);

		// Task 2 is assigned already; the unassigned ones go by the limit, in table order.
		assertEquals(2, dao.assignTasks("c1", 2).size());
		// Only task 4 is still unassigned, so a limit of 5 yields 1.
		assertEquals(1, dao.assignTasks("c2", 5).size());
		// CONCAT_WS skips NULLs, so task 2, which has no client, shows as "2 A".
		assertEquals("1 A c1,2 A,3 A c1,4 A c2", column(s, "SELECT GROUP_CONCAT(CONCAT_WS(' ', id, status, assigned_to) ORDER BY id) FROM TestTasks"));

		// The UNASSIGNED state is stored as 'U'. The WHERE clause also requires last_updated to
		// have been set by the update.
		dao.updateTasks(Arrays.asList(new Task(4, "c2", TaskState.UNASSIGNED, new Date(), "failed")));
		assertEquals("U c2 failed", column(s, "SELECT CONCAT_WS(' ', status, assigned_to, message) FROM TestTasks"
				+ " WHERE id = 4 AND last_updated IS NOT NULL"));
	}

	/**
	 * Reads the first column of the first row only.
	 */
	private static String column(Statement s, String sql) throws Exception {
		ResultSet rs = s.executeQuery(sql);
		rs.next();
		return rs.getString(1);
	}
}
