/*
 * Runs PatternAnnotator with the patterns in resources/patterns.txt. It checks the text of every
 * Pattern annotation in the "found" set, in document order.
 */
package gov.va.research.v3nlp.gate.pr;

import static org.junit.Assert.assertEquals;

import gate.Annotation;
import gate.Document;
import gate.Factory;
import gate.FeatureMap;
import gate.LanguageAnalyser;
import gate.Utils;

import gov.va.research.v3nlp.GateTestSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PatternAnnotatorTest {

	@Test
	public void marksEveryMatchOfThePatternFilesLines() throws Exception {
		GateTestSupport.init();
		FeatureMap params = Factory.newFeatureMap();
		params.put("patternURL", new File("resources/patterns.txt").toURI().toURL());
		params.put("annotationType", "Pattern");
		params.put("annotationSet", "found");
		LanguageAnalyser annotator = (LanguageAnalyser) Factory.createResource(PatternAnnotator.class.getName(), params);
		// The text mixes an amount with a space before the unit, one without, a slash form that is
		// expected, and one that is not. The drug name alone must not match.
		Document doc = Factory.newDocument("Aspirin 81 mg since 3/14/2011; 5mg at night, not 12/2011.");
		annotator.setDocument(doc);
		annotator.execute();

		List<String> found = new ArrayList<String>();
		// inDocumentOrder makes the list follow the text, which the expected string depends on.
		for (Annotation a : Utils.inDocumentOrder(doc.getAnnotations("found").get("Pattern"))) {
			found.add(Utils.stringFor(doc, a));
		}
		// ArrayList.toString gives "[a, b, c]", so the annotations must be exactly these three, in
		// this order.
		assertEquals("[81 mg, 3/14/2011, 5mg]", found.toString());
	}
}
