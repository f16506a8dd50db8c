/*
 * Creates I2B2Categorizer from a feature map of its parameters and runs it on documents built by
 * hand. It then checks what type of annotation appears in the i2b2 set at the start of each
 * concept. The document helper lays out a Token and a PartOfSpeech for each word, then marks each
 * concept string as an i2b2concept with no features.
 */
package gov.va.research.v3nlp.gate.pr;

import static org.junit.Assert.assertEquals;

import gate.AnnotationSet;
import gate.Document;
import gate.Factory;
import gate.FeatureMap;
import gate.LanguageAnalyser;
import gate.creole.ExecutionException;

import gov.va.research.v3nlp.GateTestSupport;

import java.io.File;
import java.util.Collections;

import org.junit.Test;

/**
 * Runs I2B2Categorizer in GATE, through the CREOLE folder, with the header and model in weka/.
 */
public class I2B2CategorizerTest {

	private static LanguageAnalyser categorizer(String model, boolean includeOther) throws Exception {
		GateTestSupport.init();
		FeatureMap params = Factory.newFeatureMap();
		// The header and the model are read from weka/. includeOther is the only parameter that
		// changes between tests, and useDocumentType is always on.
		params.put("arffHeaderFile", new File("weka/i2b2.header.arff").toURI().toURL());
		params.put("modelFile", new File(model).toURI().toURL());
		params.put("inAnnotationType", "i2b2concept");
		params.put("inFeature", "type");
		params.put("outAnnotationSet", "i2b2");
		params.put("includeOther", includeOther);
		params.put("useDocumentType", true);
		return (LanguageAnalyser) Factory.createResource(I2B2Categorizer.class.getName(), params);
	}

	/** A Token and its PartOfSpeech for each space-separated word, then the concepts. */
	private static Document document(String text, String[] tags, String... concepts) throws Exception {
		Document doc = Factory.newDocument(text);
		doc.setName("record-105.txt");
		AnnotationSet set = doc.getAnnotations();
		long start = 0;
		for (int i = 0; i < tags.length; i++) {
			// A token ends at the next space or at the end of the text, and the next token starts
			// one past that space. The text must therefore use single spaces, with punctuation set
			// apart, and hold at least as many words as there are tags; "She has" gives 0-3, then
			// 4-7.
			long end = text.indexOf(' ', (int) start) < 0 ? text.length() : text.indexOf(' ', (int) start);
			set.add(start, end, "Token", Factory.newFeatureMap());
			FeatureMap pos = Factory.newFeatureMap();
			pos.put("value", tags[i]);
			set.add(start, end, "PartOfSpeech", pos);
			start = end + 1;
		}
		for (String concept : concepts) {
			// Each concept is placed at the first occurrence of its string: "chest pain" lands at
			// 8, not inside "A chest x-ray".
			long s = text.indexOf(concept);
			set.add(s, s + concept.length(), "i2b2concept", Factory.newFeatureMap());
		}
		return doc;
	}

	private static String typeAt(Document doc, String text) {
		// This looks up the i2b2 annotations starting at the first offset of the text. It gives
		// the type when there is exactly one, and otherwise a count such as "0 annotations".
		AnnotationSet found = doc.getAnnotations("i2b2").get((long) doc.getContent().toString().indexOf(text));
		return found.size() == 1 ? found.iterator().next().getType() : found.size() + " annotations";
	}

	@Test
	public void categorizesConceptsByTheirWordsAndContext() throws Exception {
		LanguageAnalyser pr = categorizer("weka/i2b2.model", false);
		String text = "She has chest pain . Started on aspirin . A chest x-ray was clear .";
		Document doc = document(text, new String[] { "PRP", "VBZ", "NN", "NN", ".", "VBN", "IN", "NN",
				".", "DT", "NN", "NN", "VBD", "JJ", "." }, "chest pain", "aspirin", "A chest x-ray");
		FeatureMap section = Factory.newFeatureMap();
		section.put("categories", "history present illness");
		// This section covers offsets 0-19, "She has chest pain " up to the first period.
		doc.getAnnotations().add(0L, 19L, "section", section);
		// The concept starting at 8 is "chest pain", and it gets the semantic group DISO.
		doc.getAnnotations().get("i2b2concept").get(8L).iterator().next().getFeatures()
				.put("semantic_group", Collections.singleton("DISO"));
		pr.setDocument(doc);
		pr.execute();

		assertEquals("problem", typeAt(doc, "chest pain"));
		assertEquals("treatment", typeAt(doc, "aspirin"));
		assertEquals("test", typeAt(doc, "A chest x-ray"));
		// No more annotations may be added than the three concepts.
		assertEquals(3, doc.getAnnotations("i2b2").size());
	}

	@Test
	public void otherIsAddedOnlyWithIncludeOther() throws Exception {
		for (boolean includeOther : new boolean[] { false, true }) {
			LanguageAnalyser pr = categorizer("weka/i2b2.model", includeOther);
			// With no tags, the document has no Token or PartOfSpeech annotations, only the
			// concept.
			Document doc = document("The patient was seen .", new String[0], "The patient");
			pr.setDocument(doc);
			pr.execute();
			// Without includeOther nothing is added at the concept; with it, the concept gets the
			// type other.
			assertEquals(includeOther ? "other" : "0 annotations", typeAt(doc, "The patient"));
		}
	}

	@Test(expected = ExecutionException.class)
	public void unreadableModelFailsExecute() throws Exception {
		// Creation must succeed with the missing model, since the expected exception is
		// ExecutionException; the failure must come from execute.
		LanguageAnalyser pr = categorizer("weka/no-such.model", false);
		pr.setDocument(document("Fever .", new String[0], "Fever"));
		pr.execute();
	}
}
