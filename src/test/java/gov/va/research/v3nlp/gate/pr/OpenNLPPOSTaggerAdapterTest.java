/*
 * Builds a shared pipeline once: the ANNIE tokeniser, then the ANNIE sentence splitter, then
 * OpenNLPPOSTaggerAdapter. tagged() runs it over new documents, and OParserTest uses tagged() as
 * well. The tests check that Penn tags end up in the "value" feature of PartOfSpeech annotations
 * and not in the Token "category" feature. They also check that a rerun keeps one PartOfSpeech per
 * token, and that an unreadable dictionary makes resource creation fail.
 */
package gov.va.research.v3nlp.gate.pr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import gate.Annotation;
import gate.Document;
import gate.Factory;
import gate.FeatureMap;
import gate.LanguageAnalyser;
import gate.Utils;
import gate.creole.ResourceInstantiationException;

import gov.va.research.v3nlp.GateTestSupport;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Tags ANNIE tokens with OpenNLPPOSTaggerAdapter.
 */
public class OpenNLPPOSTaggerAdapterTest {

	/**
	 * The order is tokeniser, splitter, adapter. tagged() relies on it, and so does get(2) in the
	 * first test.
	 */
	private static List<LanguageAnalyser> pipeline;

	/**
	 * The same model is used throughout. Only the dictionary URL varies, so one test can point it
	 * at a file that does not exist.
	 */
	private static FeatureMap params(URL dictionary) throws Exception {
		FeatureMap params = Factory.newFeatureMap();
		params.put("model", new File("target/models/en-pos-maxent.bin").toURI().toURL());
		params.put("dictionary", dictionary);
		return params;
	}

	/**
	 * The ANNIE tokeniser, the ANNIE sentence splitter and the adapter, made once.
	 */
	static synchronized List<LanguageAnalyser> pipeline() throws Exception {
		// The method is synchronized and checks for null, so the pipeline is built at most once
		// and every caller shares it.
		if (pipeline == null) {
			GateTestSupport.loadAnnie();
			pipeline = new ArrayList<LanguageAnalyser>();
			pipeline.add((LanguageAnalyser) Factory.createResource("gate.creole.tokeniser.DefaultTokeniser"));
			pipeline.add((LanguageAnalyser) Factory.createResource("gate.creole.splitter.SentenceSplitter"));
			pipeline.add((LanguageAnalyser) Factory.createResource(OpenNLPPOSTaggerAdapter.class.getName(),
					params(new File("resources/pos-dictionary.txt").toURI().toURL())));
		}
		return pipeline;
	}

	/**
	 * A document of the text, run through the pipeline.
	 */
	static Document tagged(String text) throws Exception {
		List<LanguageAnalyser> prs = pipeline();
		Document doc = Factory.newDocument(text);
		// Each processing resource is pointed at the new document before it runs, in list order.
		// The splitter and tagger need the tokens from earlier steps.
		for (LanguageAnalyser pr : prs) {
			pr.setDocument(doc);
			pr.execute();
		}
		return doc;
	}

	private static String tags(Document doc) {
		StringBuilder tags = new StringBuilder();
		// inDocumentOrder sorts by offset, so the string follows the text. Each entry is "covered
		// text/value " and the last trailing space is trimmed.
		for (Annotation pos : Utils.inDocumentOrder(doc.getAnnotations().get("PartOfSpeech"))) {
			tags.append(Utils.stringFor(doc, pos)).append('/').append(pos.getFeatures().get("value")).append(' ');
		}
		return tags.toString().trim();
	}

	@Test
	public void movesPennTagsToPartOfSpeech() throws Exception {
		Document doc = tagged("The patient denies chest pain. She was afebrile.");
		assertEquals("The/DT patient/NN denies/VBZ chest/NN pain/NN ./. She/PRP was/VBD afebrile/JJ ./.",
				tags(doc));
		// The tags must be moved off the tokens, not copied, so no Token may keep a "category"
		// feature.
		for (Annotation token : doc.getAnnotations().get("Token")) {
			assertFalse(token.getFeatures().containsKey("category"));
		}
		// a second run overwrites the tags, one PartOfSpeech a token
		LanguageAnalyser adapter = pipeline().get(2);
		// Index 2 is the adapter, because pipeline() adds it after the tokeniser and splitter.
		adapter.setDocument(doc);
		adapter.execute();
		// If a rerun added tags instead of replacing them, there would be twice as many
		// PartOfSpeech annotations as tokens.
		assertEquals(doc.getAnnotations().get("Token").size(), doc.getAnnotations().get("PartOfSpeech").size());
	}

	@Test
	public void unreadableDictionaryFailsInit() throws Exception {
		// GATE is initialised here because this test never goes through pipeline().
		GateTestSupport.init();
		try {
			// The dictionary file does not exist. The expected ResourceInstantiationException is
			// how this test passes, so its catch block is empty.
			Factory.createResource(OpenNLPPOSTaggerAdapter.class.getName(),
					params(new File("target/no-such-dictionary.txt").toURI().toURL()));
			fail("created with an unreadable dictionary");
		} catch (ResourceInstantiationException expected) {
		}
	}
}
