/*
 * Checks the GATE processing resources that write annotations and statistics for each document to
 * the v3nlp MariaDB schema. Each writer is created with the same JDBC URL and driver and runs over
 * one three-sentence document. Every query filters on the document's numeric name, so rows left by
 * earlier runs do not affect the counts. setUp opens a connection and creates the document before
 * each test, and tearDown deletes the document and closes the connection.
 */
package gov.va.research.v3nlp.gate.pr;

import static gate.Utils.featureMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import gate.AnnotationSet;
import gate.Document;
import gate.Factory;
import gate.FeatureMap;
import gate.LanguageAnalyser;
import gate.creole.ExecutionException;

import gov.va.research.v3nlp.GateTestSupport;

import mellalix.database.TestConnections;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.lang.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The database writers, each run in GATE on a document named by a number of this run. */
public class DatabaseWritersTest {

	/**
	 * Root with no password is set in the URL's query string. The writers get this same URL, so
	 * they write to the database the assertions read.
	 */
	private static final String URL = "jdbc:mariadb://127.0.0.1:3306/v3nlp?user=root";
	/**
	 * JUnit 4 makes a new instance for each test, so each test takes its own time-based id, which
	 * the writers store as the document id.
	 */
	private final long docId = System.currentTimeMillis();
	private Connection c;
	private Document doc;
	private AnnotationSet as;

	@Before
	public void setUp() throws Exception {
		GateTestSupport.init();
		c = DriverManager.getConnection(URL);
		// The sentences lie at 0-11 ("Mild cough."), 12-23 ("Chest pain.") and 24-35 ("Mild
		// cough."), the offsets the annotations below use.
		doc = Factory.newDocument("Mild cough. Chest pain. Mild cough.");
		doc.setName(String.valueOf(docId));
		as = doc.getAnnotations();
	}

	@After
	public void tearDown() throws Exception {
		Factory.deleteResource(doc);
		c.close();
	}

	private static LanguageAnalyser create(Class<?> writer, Object... parameters) throws Exception {
		// featureMap pairs the given names and values; the two connection settings are then added
		// to the parameters of every writer.
		FeatureMap params = featureMap(parameters);
		params.put("jdbcURL", URL);
		params.put("jdbcDriverClassName", "org.mariadb.jdbc.Driver");
		return (LanguageAnalyser) Factory.createResource(writer.getName(), params);
	}

	private void run(Class<?> writer, Object... parameters) throws Exception {
		LanguageAnalyser pr = create(writer, parameters);
		pr.setDocument(doc);
		pr.execute();
		// The resource is deleted after a single execute, so each run in a test starts from a
		// newly created writer.
		Factory.deleteResource(pr);
	}

	private String rows(String sql, Object... args) throws Exception {
		return TestConnections.rows(c, sql, args);
	}

	@Test
	public void dbWriterWritesEachIncludedAnnotationWithItsSpanAndFeaturesUnderANewVersion() throws Exception {
		// This is the highest annotation id before the run, or 0 on an empty table; the version
		// check below uses it.
		String lastIdBefore = rows("SELECT COALESCE(MAX(id), 0) FROM v3nlp.Annotations");
		// The Concept covers "Chest pain" (12-22). Its list feature has an element holding a
		// comma, and its note feature is null, which tests how such values are stored. The Token
		// is left out by includeAnnotationTypes.
		as.add(12L, 22L, "Concept", featureMap("cui", "C0008031", "semantic_type", Arrays.asList("sosy", "a,b"), "note", null));
		as.add(0L, 4L, "Token", featureMap("string", "Mild"));
		run(DBWriter.class, "schemaName", "v3nlp", "includeAnnotationTypes", new HashSet<String>(Arrays.asList("Concept")));

		String join = " FROM v3nlp.Spans s JOIN v3nlp.Annotations a ON a.id = s.annotation_id WHERE s.document_id = ?";
		assertEquals("Concept 12 22", rows("SELECT a.name, s.start_offset, s.end_offset" + join, docId));
		// By this expectation, a list is stored comma-joined, with the element that holds a comma
		// quoted as "a,b", and a null value is stored as the text null.
		assertEquals("cui C0008031,note null,semantic_type sosy,\"a,b\"",
				rows("SELECT f.name, f.value FROM v3nlp.Features f WHERE f.annotation_id IN (SELECT a.id" + join + ") ORDER BY f.name", docId));
		String version = rows("SELECT a.version" + join, docId);
		// No annotation up to lastIdBefore may carry the new row's version, so the run must have
		// used a version no older annotation had.
		assertEquals("0", rows("SELECT COUNT(*) FROM v3nlp.Annotations WHERE id <= ? AND version = ?", lastIdBefore, version));
	}

	/**
	 * Runs the writer over the document, whose insert fails part way, then over an empty document
	 * on the same connection; nothing of the first document may be written.
	 */
	private void runFailingThenEmpty(Class<?> writer, Object... parameters) throws Exception {
		LanguageAnalyser pr = create(writer, parameters);
		Document next = Factory.newDocument("");
		next.setName(String.valueOf(docId + 1));
		try {
			// The first execute must throw ExecutionException. The catch then reuses the same
			// resource on an empty document, so the count below also covers what that later run
			// leaves.
			pr.setDocument(doc);
			pr.execute();
			// fail throws an AssertionError, which the catch does not take, so a writer that
			// stores the long value fails the test.
			fail("a value too long for its column was written");
		} catch (ExecutionException e) {
			pr.setDocument(next);
			pr.execute();
		} finally {
			Factory.deleteResource(pr);
			Factory.deleteResource(next);
		}
	}

	@Test
	public void writersRollBackADocumentWhoseInsertFails() throws Exception {
		// Each writer meets valid rows before the 300-character value: three Tokens before the
		// long fourth one, two sections before the long third name, and an annotation whose type
		// name is the long string.
		String tooLong = StringUtils.repeat("x", 300);
		as.add(0L, 4L, "Token", featureMap("string", "Mild"));
		as.add(5L, 10L, "Token", featureMap("string", "cough"));
		as.add(12L, 17L, "Token", featureMap("string", "Chest"));
		as.add(18L, 22L, "Token", featureMap("string", tooLong));
		as.add(0L, 11L, "section", featureMap("name", "HISTORY", "categories", "hpi"));
		as.add(12L, 23L, "section", featureMap("name", "MEDICATIONS", "categories", "medications"));
		as.add(24L, 35L, "section", featureMap("name", tooLong, "categories", "plan"));
		as.add(0L, 11L, tooLong, featureMap());
		runFailingThenEmpty(TokenStatTIUWriter.class, "tableName", "v3nlp.TokenStats");
		runFailingThenEmpty(SectionStatTIUWriter.class, "tableName", "v3nlp.SectionStats");
		// DBWriter's span and feature rows of the rolled-back annotations are dropped too.
		runFailingThenEmpty(DBWriter.class, "schemaName", "v3nlp");
		// All three counts must be 0, so even the valid tokens, sections and spans written before
		// the failure must be gone.
		assertEquals("0 0 0", rows("SELECT (SELECT COUNT(*) FROM v3nlp.TokenStats WHERE TIUDocumentSID = ?),"
				+ " (SELECT COUNT(*) FROM v3nlp.SectionStats WHERE TIUDocumentSID = ?),"
				+ " (SELECT COUNT(*) FROM v3nlp.Spans WHERE document_id = ?)", docId, docId, docId));
	}

	@Test
	public void tokenStatWriterCountsTokensByTheirString() throws Exception {
		as.add(0L, 4L, "Token", featureMap("string", "Mild"));
		as.add(5L, 10L, "Token", featureMap("string", "cough"));
		as.add(24L, 28L, "Token", featureMap("string", "Mild"));
		run(TokenStatTIUWriter.class, "tableName", "v3nlp.TokenStats");
		// Mild occurs twice and cough once. cough sorts before Mild only under a case-insensitive
		// collation.
		assertEquals("cough 1,Mild 2", rows("SELECT token, count FROM v3nlp.TokenStats WHERE TIUDocumentSID = ? ORDER BY token", docId));
	}

	@Test
	public void sentenceStatWriterNumbersSentencesWithTheirLengths() throws Exception {
		as.add(0L, 11L, "Sentence", featureMap());
		as.add(12L, 23L, "Sentence", featureMap());
		as.add(24L, 35L, "Sentence", featureMap());
		run(SentenceStatTIUWriter.class, "tableName", "v3nlp.SentenceStats");
		// Sentences are numbered from 1 in document order, and each is 11 characters long (end
		// offset minus start offset).
		assertEquals("1 11,2 11,3 11", rows("SELECT sentence_number, sentence_length FROM v3nlp.SentenceStats"
				+ " WHERE TIUDocumentSID = ? ORDER BY sentence_number", docId));
	}

	@Test
	public void sectionStatWriterCountsSectionsByName() throws Exception {
		as.add(0L, 11L, "section", featureMap("name", "HISTORY", "categories", "hpi"));
		as.add(12L, 23L, "section", featureMap("name", "PLAN", "categories", "plan"));
		as.add(24L, 35L, "section", featureMap("name", "HISTORY", "categories", "hpi"));
		run(SectionStatTIUWriter.class, "tableName", "v3nlp.SectionStats");
		// The two HISTORY sections merge into one row with count 2, and their shared categories
		// are kept.
		assertEquals("HISTORY hpi 2,PLAN plan 1", rows("SELECT section, categories, count FROM v3nlp.SectionStats"
				+ " WHERE TIUDocumentSID = ? ORDER BY section", docId));
	}

	@Test
	public void nounPhraseStatWriterCountsNounPhrasesWithoutConcepts() throws Exception {
		// The NPs are "Mild cough" (0-10), "Chest pain" (12-22) and "Mild cough" (24-34); the VP
		// at 29-34 is not a noun phrase.
		as.add(0L, 10L, "Phrase", featureMap("type", "NP"));
		as.add(12L, 22L, "Phrase", featureMap("type", "NP"));
		as.add(12L, 17L, "Concept", featureMap());
		as.add(24L, 34L, "Phrase", featureMap("type", "NP"));
		as.add(29L, 34L, "Phrase", featureMap("type", "VP"));
		run(NounPhraseStatTIUWriter.class, "tableName", "v3nlp.NounPhraseStats");
		// The NP that holds the Concept at 12-17 is dropped, and the two equal "Mild cough"
		// phrases are counted together as 2.
		assertEquals("Mild cough 2", rows("SELECT nounphrase, count FROM v3nlp.NounPhraseStats WHERE TIUDocumentSID = ?", docId));
	}
}
