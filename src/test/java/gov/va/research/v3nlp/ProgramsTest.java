/*
 * Runs both command-line programs end to end against a local MariaDB database named v3nlp and the
 * project's pipelines, reports and output folders. The database tests take the SentenceStats row
 * count of every report first, then require each count to have grown after the run. The menu and
 * usage tests capture System.out, and the menu test also feeds System.in; finally blocks put back
 * the original streams so later tests still use the console.
 */
package gov.va.research.v3nlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import mellalix.database.TestConnections;
import metamap.MetaMapStandInServer;

import org.apache.commons.cli.ParseException;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The two programs, run as the README starts them from the project's root, with the shipped
 * Spring files, the database application over the Reports table and the files application over
 * reports/ with the MetaMap stand-in.
 */
public class ProgramsTest {

	/** The rows of a query, as TestConnections.rows joins them. */
	private static String rows(String sql, Object... args) throws Exception {
		// Each call opens its own connection as root with an empty password and closes it when the
		// rows are returned.
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://localhost:3306/v3nlp", "root", "")) {
			return TestConnections.rows(c, sql, args);
		}
	}

	/** SentenceStats rows of each report of the Reports table. */
	private static Map<Integer, Integer> sentenceRows() throws Exception {
		Map<Integer, Integer> rows = new HashMap<Integer, Integer>();
		// The LEFT JOIN keeps reports that have no sentence rows yet, counted as 0, so every
		// report id is a key even before the first run.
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
		// The set of reports must be unchanged, and each count must then strictly grow. For
		// example, a report with 3 rows before needs at least 4 after, so a run that skips any
		// report fails.
		assertEquals(before.keySet(), after.keySet());
		for (Integer id : before.keySet()) {
			assertTrue("report " + id, after.get(id) > before.get(id));
		}
	}

	@Test
	public void dictionaryCLIRunsAnApplicationOverARepositoryWithTwoThreads() throws Exception {
		Map<Integer, Integer> before = sentenceRows();
		// -a names the application file, -s the repository and -t the number of threads; the test
		// name relies on the value 2.
		DictionaryCLI.main(new String[] { "-q", "-a", "pipelines/database.xgapp", "-s", "database", "-t", "2" });
		assertEveryReportWritten(before);
		assertEquals("VITALS vitals", rows("SELECT DISTINCT section, categories FROM SectionStats"
				+ " WHERE TIUDocumentSID = ? AND section = ?", 2, "VITALS"));
		// The section filter selects report 2's VITALS, not the HISTORY that names a smoker.
		assertEquals("name blood pressure", rows("SELECT DISTINCT f.name, f.value FROM Annotations a"
				+ " JOIN Spans s ON s.annotation_id = a.id JOIN Features f ON f.annotation_id = a.id"
				+ " WHERE a.name = 'concept' AND f.name = 'name' AND s.document_id = ?", 2));
	}

	@Test
	public void theFilesApplicationWritesTheCategorizersCategories() throws Exception {
		// The MetaMap server listens on port 8066 and answers from concepts.txt. It is stopped in
		// finally even when the run throws, which frees the port for later runs.
		HttpServer metamap = MetaMapStandInServer.start(8066, new File("stubs/metamap/concepts.txt"));
		try {
			DictionaryCLI.main(new String[] { "-q", "-a", "pipelines/files.xgapp", "-s", "reports" });
		} finally {
			metamap.stop(0);
		}
		assertTrue(Files.readAllLines(new File("output/discharge-102.con").toPath())
				.contains("c=\"Pneumonia\" 2:0 2:0||t=\"problem\""));
	}

	@Test
	public void gateAppRunnerRunsItsSpringFile() throws Exception {
		Map<Integer, Integer> before = sentenceRows();
		GATEAppRunnerImpl.main(new String[0]);
		assertEveryReportWritten(before);
	}

	@Test
	public void theMenuAsksAgainForANumberNotListed() throws Exception {
		PrintStream out = System.out;
		InputStream in = System.in;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		// Each line answers one prompt in turn. The leading 0 must be refused with "Unrecognized
		// choice: 0", and the script must still reach the line that shows the database repository.
		System.setIn(new ByteArrayInputStream("0\n9\nS\n0\n2\nX\n".getBytes()));
		try {
			DictionaryCLI.main(new String[0]);
		} finally {
			System.setOut(out);
			System.setIn(in);
		}
		assertTrue(printed.toString().contains("Unrecognized choice: 0"));
		assertTrue(printed.toString().contains("Current document repository: database"));
	}

	@Test
	public void aMissingApplicationFilePrintsTheUsage() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			// A missing application file must throw ParseException naming that file, after the
			// usage text has gone to the captured stream.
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
