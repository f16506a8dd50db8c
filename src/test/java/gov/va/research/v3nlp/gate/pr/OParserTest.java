/*
 * Chunks documents tagged by OpenNLPPOSTaggerAdapterTest.tagged() into Phrase annotations with
 * OParser. Each Phrase is rendered as "[type text]" in document order, to check how joinOnOf
 * treats "of" between noun phrases. A single parser is built from target/models/en-chunker.bin and
 * reused.
 */
package gov.va.research.v3nlp.gate.pr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import gate.Annotation;
import gate.Document;
import gate.Factory;
import gate.FeatureMap;
import gate.Utils;

import java.io.File;

import org.junit.Test;

/**
 * Chunks tagged ANNIE tokens into Phrase annotations with OParser.
 */
public class OParserTest {

	/**
	 * Created lazily on the first call and shared by every later call.
	 */
	private static OParser parser;

	private static String phrases(String text, boolean joinOnOf) throws Exception {
		Document doc = OpenNLPPOSTaggerAdapterTest.tagged(text);
		if (parser == null) {
			FeatureMap params = Factory.newFeatureMap();
			params.put("model", new File("target/models/en-chunker.bin").toURI().toURL());
			parser = (OParser) Factory.createResource(OParser.class.getName(), params);
		}
		// The flag is set on every call because the shared parser keeps the value from the
		// previous call.
		parser.setJoinOnOf(joinOnOf);
		parser.setDocument(doc);
		parser.execute();
		// Tokens must still have no "category" feature after chunking.
		for (Annotation token : doc.getAnnotations().get("Token")) {
			assertFalse(token.getFeatures().containsKey("category"));
		}
		StringBuilder phrases = new StringBuilder();
		for (Annotation phrase : Utils.inDocumentOrder(doc.getAnnotations().get("Phrase"))) {
			phrases.append('[').append(phrase.getFeatures().get("type")).append(' ')
					.append(Utils.stringFor(doc, phrase)).append(']');
		}
		return phrases.toString();
	}

	@Test
	public void joinsNounPhrasesOnOf() throws Exception {
		String text = "The patient has a history of chest pain.";
		// With joinOnOf, "a history", "of" and "chest pain" become one NP. Without it, "of" stays
		// a PP between two NPs. The period is a phrase of its own with type ".".
		assertEquals("[NP The patient][VP has][NP a history of chest pain][. .]", phrases(text, true));
		assertEquals("[NP The patient][VP has][NP a history][PP of][NP chest pain][. .]", phrases(text, false));
	}
}
