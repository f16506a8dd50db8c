/*
 * Runs GATEXMLWriter twice on one document inside a temporary folder. After each run it reads back
 * the file named by the document name plus the extension and checks the nodes and annotations it
 * holds.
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

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GATEXMLWriterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesTheDocumentAsGateXmlUnderItsName() throws Exception {
		GateTestSupport.init();
		// The "out" directory is not created here, so the read below passes only if the writer
		// creates it.
		File outdir = new File(tmp.getRoot(), "out");
		FeatureMap params = Factory.newFeatureMap();
		params.put("outputDirectory", outdir.toURI().toURL());
		params.put("extension", ".gate.xml");
		LanguageAnalyser writer = (LanguageAnalyser) Factory.createResource(GATEXMLWriter.class.getName(), params);
		Document doc = Factory.newDocument("Chest pain since Monday.");
		doc.setName("report1.txt");
		doc.getAnnotations().add(0L, 10L, "concept", Factory.newFeatureMap());
		writer.setDocument(doc);
		writer.execute();

		String xml = new String(Files.readAllBytes(new File(outdir, "report1.txt.gate.xml").toPath()), "UTF-8");
		// Nodes at offsets 0 and 10 wrap "Chest pain", the span of the concept annotation in the
		// default set.
		assertTrue(xml.contains("<Node id=\"0\"/>Chest pain<Node id=\"10\"/> since Monday."));
		assertTrue(xml.contains("Type=\"concept\" StartNode=\"0\" EndNode=\"10\""));

		// A later run follows a new directory, and a named set is the only one written.
		File setdir = new File(tmp.getRoot(), "set");
		// This Concept covers "since" (11-16) in the set named MetaMap.
		doc.getAnnotations("MetaMap").add(11L, 16L, "Concept", Factory.newFeatureMap());
		// setParameterValue changes the parameters of the writer that already exists, and no new
		// resource is created for the second run.
		writer.setParameterValue("outputDirectory", setdir.toURI().toURL());
		writer.setParameterValue("annotationSetName", "MetaMap");
		writer.execute();
		xml = new String(Files.readAllBytes(new File(setdir, "report1.txt.gate.xml").toPath()), "UTF-8");
		assertTrue(xml.contains("<AnnotationSet Name=\"MetaMap\">"));
		assertTrue(xml.contains("Type=\"Concept\" StartNode=\"11\" EndNode=\"16\""));
		// Once annotationSetName is MetaMap, the concept in the default set must be absent from
		// the new file.
		assertFalse(xml.contains("Type=\"concept\""));
	}
}
