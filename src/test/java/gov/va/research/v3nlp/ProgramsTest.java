package gov.va.research.v3nlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.ParseException;
import org.junit.Test;

/**
 * The two programs, run as the README starts them from the project's root, with the shipped
 * Spring files and the database application over the Reports table.
 */
public class ProgramsTest {

	/** SentenceStats rows of each report of the Reports table. */
	private static Map<Integer, Integer> sentenceRows() throws Exception {
		Map<Integer, Integer> rows = new HashMap<Integer, Integer>();
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/v3nlp", "root", "");
				ResultSet rs = c.createStatement().executeQuery("SELECT r.id, COUNT(s.TIUDocumentSID) "
						+ "FROM Reports r LEFT JOIN SentenceStats s ON s.TIUDocumentSID = r.id GROUP BY r.id")) {
			while (rs.next()) {
				rows.put(rs.getInt(1), rs.getInt(2));
			}
		}
		return rows;
	}

	private static void assertEveryReportWritten(Map<Integer, Integer> before) throws Exception {
		Map<Integer, Integer> after = sentenceRows();
		assertEquals(before.keySet(), after.keySet());
		for (Integer id : before.keySet()) {
			assertTrue("report " + id, after.get(id) > before.get(id));
		}
	}

	@Test
	public void dictionaryCLIRunsAnApplicationOverARepositoryWithTwoThreads() throws Exception {
		Map<Integer, Integer> before = sentenceRows();
		DictionaryCLI.main(new String[] { "-q", "-a", "pipelines/database.xgapp", "-s", "database", "-t", "2" });
		assertEveryReportWritten(before);
	}

	@Test
	public void gateAppRunnerRunsItsSpringFile() throws Exception {
		Map<Integer, Integer> before = sentenceRows();
		GATEAppRunnerImpl.main(new String[0]);
		assertEveryReportWritten(before);
	}

	@Test
	public void aMissingApplicationFilePrintsTheUsage() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			DictionaryCLI.main(new String[] { "-q", "-a", "pipelines/none.xgapp" });
			fail("ran without an application");
		} catch (ParseException e) {
			assertTrue(e.getMessage().contains("pipelines/none.xgapp"));
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("usage:"));
	}
}
