/*
 * Runs ConceptAdder with the list in resources/conceptadd.txt over three noun phrases, one of
 * which already holds an i2b2concept, and checks the concepts left in document order.
 */
package gov.va.research.v3nlp.gate.pr;

import static org.junit.Assert.assertEquals;

import gate.Annotation;
import gate.AnnotationSet;
import gate.Document;
import gate.Factory;
import gate.FeatureMap;
import gate.LanguageAnalyser;
import gate.Utils;

import gov.va.research.v3nlp.GateTestSupport;

import java.io.File;

import org.junit.Test;

public class ConceptAdderTest {

	@Test
	public void retagsExistingConceptsAndAddsMissingOnes() throws Exception {
		GateTestSupport.init();
		FeatureMap params = Factory.newFeatureMap();
		params.put("addURL", new File("resources/conceptadd.txt").toURI().toURL());
		LanguageAnalyser adder = (LanguageAnalyser) Factory.createResource(ConceptAdder.class.getName(), params);
		// The noun phrases cover "severe chest pain" (0-17), "daily aspirin" (19-32) and "fever"
		// (37-42); the existing concept covers "chest pain" (7-17) with the type unknown.
		Document doc = Factory.newDocument("severe chest pain, daily aspirin, no fever");
		AnnotationSet as = doc.getAnnotations();
		as.add(0L, 17L, "NounPhrase", Factory.newFeatureMap());
		as.add(19L, 32L, "NounPhrase", Factory.newFeatureMap());
		as.add(37L, 42L, "NounPhrase", Factory.newFeatureMap());
		FeatureMap fm = Factory.newFeatureMap();
		fm.put("t", "unknown");
		as.add(7L, 17L, "i2b2concept", fm);
		adder.setDocument(doc);
		adder.execute();

		AnnotationSet concepts = as.get("i2b2concept");
		// Exactly two concepts must remain: "chest pain" keeps its span but is retyped as problem,
		// "daily aspirin" is added as treatment, and "fever" gets none.
		assertEquals(2, concepts.size());
		StringBuilder sb = new StringBuilder();
		for (Annotation a : Utils.inDocumentOrder(concepts)) {
			sb.append(Utils.stringFor(doc, a)).append('=').append(a.getFeatures().get("t")).append(';');
		}
		assertEquals("chest pain=problem;daily aspirin=treatment;", sb.toString());
	}
}
