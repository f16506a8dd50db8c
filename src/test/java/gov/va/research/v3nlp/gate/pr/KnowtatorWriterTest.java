/*
 * Checks that KnowtatorWriter writes a ".knowtator.xml" file named after the document. The test
 * checks three things about that file: its span offsets count each CRLF as one character, class
 * feature values are mapped to class names, and slot features become slot values. A second
 * document with no annotations of the configured type must produce no file. One writer is created
 * and reused for both documents.
 */
package gov.va.research.v3nlp.gate.pr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gate.Document;
import gate.Factory;
import gate.FeatureMap;
import gate.LanguageAnalyser;

import gov.va.research.v3nlp.GateTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KnowtatorWriterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesCrlfCorrectedMentionsAndNothingWithoutAnnotations() throws Exception {
		// GATE must be initialised before Factory can create resources.
		GateTestSupport.init();
		FeatureMap params = Factory.newFeatureMap();
		params.put("annotationType", "i2b2concept");
		params.put("featureForKnowtatorClass", "t");
		params.put("featuresForKnowtatorSlots", Arrays.asList("cui", "semantic_type"));
		params.put("featureValueToClassNameMap", Collections.singletonMap("problem", "Problem"));
		// The writer is set up through init parameters: the annotation type to export, the feature
		// holding the class value, the slot features, and the value-to-class-name map.
		LanguageAnalyser writer = (LanguageAnalyser) Factory.createResource(KnowtatorWriter.class.getName(), params);
		// The writer names its file after the document, so a path as name puts it in tmp.
		String report = new File(tmp.getRoot(), "report1").getPath();
		// GATE offsets count '\r' and '\n' as separate characters. The offsets given to add()
		// below are therefore positions in this raw text.
		Document doc = Factory.newDocument("Chest pain\r\nsince Monday.\r\nFever.");
		doc.setName(report);
		FeatureMap fm = Factory.newFeatureMap();
		fm.put("t", "problem");
		fm.put("cui", "C0015967");
		fm.put("semantic_type", Arrays.asList("Finding", "Sign or Symptom"));
		// Offsets 27..32 cover "Fever", which comes after two CRLFs.
		doc.getAnnotations().add(27L, 32L, "i2b2concept", fm);
		fm = Factory.newFeatureMap();
		fm.put("t", "problem");
		fm.put("cui", null);
		// Offsets 6..17 cover "pain\r\nsince". The cui feature is present but null.
		doc.getAnnotations().add(6L, 17L, "i2b2concept", fm);
		writer.setDocument(doc);
		writer.execute();

		String xml = new String(Files.readAllBytes(new File(report + ".knowtator.xml").toPath()), "UTF-8");
		// Only one CRLF comes before either end of 6..17. The end therefore drops from 17 to 16,
		// and the start stays at 6.
		assertTrue(xml.contains("<span end=\"16\" start=\"6\"/>"));
		// Both ends of 27..32 come after two CRLFs, so each drops by 2, giving 25..30.
		assertTrue(xml.contains("<span end=\"30\" start=\"25\"/>"));
		// featureValueToClassNameMap turns the "t" value "problem" into the class "Problem".
		assertTrue(xml.contains("<mentionClass id=\"Problem\">Problem</mentionClass>"));
		assertTrue(xml.contains("<mentionSlot id=\"cui\"/>"));
		// An element of the list-valued semantic_type feature is written as a slot value of its
		// own.
		assertTrue(xml.contains("<stringSlotMentionValue value=\"Sign or Symptom\"/>"));
		// An empty value must appear somewhere. Of the slot features set in this test, only the
		// second mention's cui is null.
		assertTrue(xml.contains("<stringSlotMentionValue value=\"\"/>"));

		Document empty = Factory.newDocument("No findings.");
		empty.setName(new File(tmp.getRoot(), "report2").getPath());
		writer.setDocument(empty);
		writer.execute();
		// No i2b2concept annotation exists in this document, so execute must create no file.
		assertFalse(new File(tmp.getRoot(), "report2.knowtator.xml").exists());
	}
}
