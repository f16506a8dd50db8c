/*
 * Runs I2B2Writer over annotations placed by hand and compares the written .con file line by line.
 * Each line gives the covered text, the line:word positions of its first and last words, and the
 * chosen features.
 */
package gov.va.research.v3nlp.gate.pr;

import static org.junit.Assert.assertEquals;

import gate.Document;
import gate.Factory;
import gate.FeatureMap;
import gate.LanguageAnalyser;

import gov.va.research.v3nlp.GateTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class I2B2WriterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesLineWordOffsetsInDocumentOrder() throws Exception {
		GateTestSupport.init();
		FeatureMap params = Factory.newFeatureMap();
		params.put("outputDirectory", tmp.getRoot().toURI().toURL());
		params.put("extension", ".con");
		params.put("inputAnnotationType", "i2b2concept");
		params.put("outputAnnotationType", "c");
		params.put("featureTypes", Arrays.asList("t"));
		LanguageAnalyser writer = (LanguageAnalyser) Factory.createResource(I2B2Writer.class.getName(), params);
		String text = "Chest pain\r\nsince \"Monday\".\nTook  aspirin 81 mg daily.";
		Document doc = Factory.newDocument(text);
		doc.setName("report1.txt");
		int a = text.indexOf("aspirin");
		int p = text.indexOf("pain");
		int q = text.indexOf("\"Monday");
		FeatureMap fm = Factory.newFeatureMap();
		fm.put("t", "treatment");
		fm.put("cui", "C0004057");
		doc.getAnnotations().add((long) a, a + 13L, "i2b2concept", fm);
		fm = Factory.newFeatureMap();
		fm.put("t", "problem");
		// The span runs from "pain" through the quoted "Monday" (8 characters with its quotes). In
		// the output, CR and LF each become a space and double quotes become single quotes, giving
		// "pain  since 'Monday'" at 1:1 to 2:1.
		doc.getAnnotations().add((long) p, q + 8L, "i2b2concept", fm);
		writer.setDocument(doc);
		writer.execute();

		// Lines appear in document order, although the aspirin concept was added first. Only t,
		// named in featureTypes, is written, so cui is left out.
		assertEquals(Arrays.asList(
				"c=\"pain  since 'Monday'\" 1:1 2:1||t=\"problem\"",
				"c=\"aspirin 81 mg\" 3:1 3:3||t=\"treatment\""),
				Files.readAllLines(new File(tmp.getRoot(), "report1.con").toPath()));
	}

	@Test
	public void laterRunsFollowChangedParametersAndWriteANullFeatureEmpty() throws Exception {
		GateTestSupport.init();
		File first = tmp.newFolder("first");
		File second = tmp.newFolder("second");
		FeatureMap params = Factory.newFeatureMap();
		params.put("outputDirectory", first.toURI().toURL());
		params.put("extension", ".con");
		params.put("inputAnnotationType", "problem");
		LanguageAnalyser writer = (LanguageAnalyser) Factory.createResource(I2B2Writer.class.getName(), params);
		Document doc = Factory.newDocument("Chest pain today.");
		doc.setName("report2.txt");
		FeatureMap fm = Factory.newFeatureMap();
		// featureTypes is not set here, yet the expected line still carries t, with its null value
		// written as an empty string.
		fm.put("t", null);
		doc.getAnnotations().add(0L, 10L, "problem", fm);
		doc.getAnnotations().add(11L, 16L, "date", Factory.newFeatureMap());
		writer.setDocument(doc);
		writer.execute();
		assertEquals(Arrays.asList("problem=\"Chest pain\" 1:0 1:1||t=\"\""),
				Files.readAllLines(new File(first, "report2.con").toPath()));

		// Without an output type, each line is named by the input type of its run.
		writer.setParameterValue("outputDirectory", second.toURI().toURL());
		writer.setParameterValue("inputAnnotationType", "date");
		writer.execute();
		assertEquals(Arrays.asList("date=\"today\" 1:2 1:2"),
				Files.readAllLines(new File(second, "report2.con").toPath()));
	}
}
