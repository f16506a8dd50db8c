/*
 * Runs ConceptFinder as a GATE resource with the rules in rules/concept-rules.xml, and with
 * rules/section-filter.txt for the section case. The tests check four things: concepts covering a
 * rule's capture group, with their features; resolution of overlapping matches; choice of section
 * filter; and execute failing on a bad rule or filter line. setUp builds a new finder before each
 * test, so a setter called in one test does not carry over. run() returns the CONCEPT annotations
 * sorted by offset.
 */
package mellalix.gate.regex;

import static org.junit.Assert.*;

import gate.Annotation;
import gate.Document;
import gate.Factory;
import gate.FeatureMap;
import gate.creole.ExecutionException;
import gov.va.research.v3nlp.GateTestSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mellalix.util.OffsetComparator;

import org.junit.Before;
import org.junit.Test;

/**
 * Runs the ConceptFinder in GATE, with the shipped rules and section filter under rules/.
 */
public class ConceptFinderTest {

	/**
	 * Replaced before every test by setUp.
	 */
	private ConceptFinder finder;

	@Before
	public void setUp() throws Exception {
		GateTestSupport.init();
		finder = (ConceptFinder) Factory.createResource("mellalix.gate.regex.ConceptFinder");
		// Some tests override these file rules with setRulesXML.
		finder.setRulesURL(new File("rules/concept-rules.xml").toURI().toURL());
	}

	private List<Annotation> run(Document doc) throws Exception {
		finder.setDocument(doc);
		finder.execute();
		// Annotation sets have no fixed order, so the copy is sorted with OffsetComparator. Index
		// 0 is then the earliest concept.
		List<Annotation> concepts = new ArrayList<Annotation>(doc.getAnnotations().get(ConceptFinder.CONCEPT));
		concepts.sort(new OffsetComparator());
		return concepts;
	}

	private static String text(Document doc, Annotation a) {
		return doc.getContent().toString().substring(a.getStartNode().getOffset().intValue(),
				a.getEndNode().getOffset().intValue());
	}

	@Test
	public void rulesGiveConceptsOverTheirCaptureGroup() throws Exception {
		// Three concepts are expected: the blood pressure reading, the EF value and the smoking
		// status.
		Document doc = Factory.newDocument("BP: 132/84. Echo: EF of 55 %. Former smoker.");
		List<Annotation> concepts = run(doc);
		assertEquals(3, concepts.size());

		FeatureMap bp = concepts.get(0).getFeatures();
		assertEquals("132/84", text(doc, concepts.get(0)));
		assertEquals("blood pressure", bp.get("name"));
		assertEquals("vital sign", bp.get("type"));
		// The "keyword" feature holds the covered text, "132/84".
		assertEquals("132/84", bp.get("keyword"));
		assertEquals("mmHg", bp.get("unit"));

		FeatureMap ef = concepts.get(1).getFeatures();
		assertEquals("55", text(doc, concepts.get(1)));
		// The annotation covers only "55", while CAPTURE-GROUPn features record the text of each
		// of the rule's groups.
		assertEquals("EF", ef.get("CAPTURE-GROUP1"));
		assertEquals("55", ef.get("CAPTURE-GROUP2"));

		assertEquals("Former smoker", text(doc, concepts.get(2)));
		assertEquals("social history", concepts.get(2).getFeatures().get("type"));
	}

	@Test
	public void overlapKeepsLongerOrContainingConcept() throws Exception {
		// "pain" (6..10) lies inside "chest pain" (0..10) and is dropped. "to left" (21..28)
		// overlaps "left arm" (24..32), and the 8-character "left arm" beats the 7-character "to
		// left".
		finder.setRulesXML("<rules>"
				+ "<rule name='pain'><pattern>pain</pattern></rule>"
				+ "<rule name='chest pain'><pattern>chest pain</pattern></rule>"
				+ "<rule name='to left'><pattern>to left</pattern></rule>"
				+ "<rule name='left arm'><pattern>left arm</pattern></rule>"
				+ "</rules>");
		Document doc = Factory.newDocument("chest pain radiating to left arm");
		List<Annotation> concepts = run(doc);
		assertEquals(2, concepts.size());
		assertEquals("chest pain", text(doc, concepts.get(0)));
		assertEquals("left arm", text(doc, concepts.get(1)));
	}

	@Test
	public void firstFilterWhoseSectionsGiveConceptsWins() throws Exception {
		String report = "Vitals: BP 150/95\nHPI: BP 120/80 at home\nInterval history: stable\nAssessment and plan: recheck\n";
		Document doc = Factory.newDocument(report);
		// Each section runs from its heading to the end of its line and carries the name and
		// categories features.
		addSection(doc, report, "Vitals", "vitals", "exam; vitals");
		addSection(doc, report, "HPI", "history of present illness", "history");
		addSection(doc, report, "Interval", "history of present illness", "history");
		addSection(doc, report, "Assessment", "assessment and plan", "plan");
		// The filter takes effect only once useSections is on.
		finder.setUseSections(true);
		finder.setFilterURL(new File("rules/section-filter.txt").toURI().toURL());

		// The assessment filter comes first but gives no concept; the history one gives one (from
		// the first of its two sections), so the vitals filter is not used.
		List<Annotation> concepts = run(doc);
		assertEquals(1, concepts.size());
		assertEquals("120/80", text(doc, concepts.get(0)));
	}

	private static void addSection(Document doc, String report, String head, String name, String categories)
			throws Exception {
		// The section ends at the first '\n' after the heading, so it covers exactly that line of
		// the report.
		long start = report.indexOf(head);
		FeatureMap f = Factory.newFeatureMap();
		f.put("name", name);
		f.put("categories", categories);
		doc.getAnnotations().add(start, (long) report.indexOf('\n', (int) start), "section", f);
	}

	@Test
	public void badRuleOrFilterFailsExecute() throws Exception {
		// The unclosed group cannot compile. The message must name the rule, "broken".
		finder.setRulesXML("<rules><rule name='broken'><pattern>(unclosed</pattern></rule></rules>");
		assertFails("broken");

		// The inline rules are cleared so that the failure expected below comes from the filter
		// text.
		finder.setRulesXML(null);
		finder.setUseSections(true);
		// The filter line "section HPI" must be refused, with a message that quotes it.
		finder.setFilterText("name=history\nsection HPI");
		assertFails("section HPI");
	}

	private void assertFails(String reason) throws Exception {
		try {
			run(Factory.newDocument("BP 120/80"));
			fail("execute should fail");
		} catch (ExecutionException e) {
			// The actual message is passed as the assertion text, so it is shown if the check
			// fails.
			assertTrue(e.getMessage(), e.getMessage().contains(reason));
		}
	}
}
