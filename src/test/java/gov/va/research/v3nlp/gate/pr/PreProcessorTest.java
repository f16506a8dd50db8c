/*
 * Checks that PreProcessor rewrites a document's content in place. It must fold accented letters
 * and the "ﬁ" ligature to ASCII, turn LF, CR, CRLF and U+2028 into CRLF, and replace the euro sign
 * with a space. It must also leave GATE with no more registered documents than before.
 */
package gov.va.research.v3nlp.gate.pr;

import static org.junit.Assert.assertEquals;

import gate.Document;
import gate.Factory;
import gate.Gate;
import gate.LanguageAnalyser;
import gate.corpora.DocumentImpl;

import gov.va.research.v3nlp.GateTestSupport;

import org.junit.Test;

public class PreProcessorTest {

	@Test
	public void leavesCrlfLineEndsAndAsciiText() throws Exception {
		GateTestSupport.init();
		LanguageAnalyser pre = (LanguageAnalyser) Factory.createResource(PreProcessor.class.getName());
		Document doc = Factory.newDocument("Café naïve\nsecond\rthird\r\nfourth\u2028ﬁve 5€");
		pre.setDocument(doc);
		// The registered DocumentImpl instances are counted before execute, so the check below
		// covers only what PreProcessor creates while running.
		int documents = Gate.getCreoleRegister().getLrInstances(DocumentImpl.class.getName()).size();
		pre.execute();
		assertEquals("Cafe naive\r\nsecond\r\nthird\r\nfourth\r\nfive 5 ", doc.getContent().toString());
		// No document is left behind in GATE for each one processed.
		assertEquals(documents, Gate.getCreoleRegister().getLrInstances(DocumentImpl.class.getName()).size());
	}
}
