/*
 * Checks MetaMapUMLSConceptMapper against a local HTTP server that MetaMapStandInServer starts
 * from stubs/metamap/concepts.txt. The server is shared by the whole class. The tests check the
 * Concept annotations written to the "MetaMap" set for each Phrase, their filtering by semantic
 * type and by semantic group, and how a refused connection is reported. Each call to map() builds
 * a fresh mapper and document and returns that run's concepts.
 */
package gov.va.research.v3nlp.gate.pr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gate.Annotation;
import gate.Document;
import gate.Factory;
import gate.FeatureMap;
import gate.LanguageAnalyser;
import gate.creole.ExecutionException;

import gov.va.research.v3nlp.GateTestSupport;

import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import metamap.MetaMapStandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class MetaMapUMLSConceptMapperTest {

	/**
	 * Started once before all tests and stopped after them; url() reads its port.
	 */
	private static HttpServer server;

	@BeforeClass
	public static void startStandIn() throws Exception {
		GateTestSupport.init();
		// Port 0 lets the system choose a free port, and url() reads the bound port back.
		server = MetaMapStandInServer.start(0, new File("stubs/metamap/concepts.txt"));
	}

	@AfterClass
	public static void stopStandIn() {
		// A delay of 0 stops the server without waiting for open exchanges to finish.
		server.stop(0);
	}

	/** Runs the mapper over the three phrases of a short document; returns the Concepts. */
	private static List<Annotation> map(String url, String semanticType, String semanticGroup) throws Exception {
		// A null semanticType or semanticGroup leaves that parameter unset. The first test shows
		// that this keeps every concept.
		FeatureMap params = Factory.newFeatureMap();
		params.put("metamapCommandURL", url);
		params.put("phraseAnnotationType", "Phrase");
		params.put("outputASName", "MetaMap");
		if (semanticType != null) {
			params.put("semanticTypes", Arrays.asList(semanticType));
		}
		if (semanticGroup != null) {
			params.put("semanticGroups", Arrays.asList(semanticGroup));
		}
		LanguageAnalyser mapper = (LanguageAnalyser) Factory.createResource(MetaMapUMLSConceptMapper.class.getName(), params);
		Document doc = Factory.newDocument("Chest pain and fever. Diabetes mellitus, on metformin. Seen today.");
		// The three Phrases are "Chest pain and fever" (0..20), "Diabetes mellitus, on metformin"
		// (22..53) and "Seen today" (55..65). None of them includes its trailing period.
		doc.getAnnotations().add(0L, 20L, "Phrase", Factory.newFeatureMap());
		doc.getAnnotations().add(22L, 53L, "Phrase", Factory.newFeatureMap());
		doc.getAnnotations().add(55L, 65L, "Phrase", Factory.newFeatureMap());
		mapper.setDocument(doc);
		mapper.execute();
		// The annotations are copied into a list because callers iterate over them more than once.
		// cuis() imposes the order.
		return new ArrayList<Annotation>(doc.getAnnotations("MetaMap").get("Concept"));
	}

	private static String url() {
		return "http://localhost:" + server.getAddress().getPort() + "/metamap";
	}

	/** "start:cui" of each concept, sorted. */
	private static List<String> cuis(List<Annotation> concepts) {
		List<String> cuis = new ArrayList<String>();
		for (Annotation c : concepts) {
			// The start offset is used as a prefix, so the sorted strings group concepts by
			// phrase. For example, "0:…" sorts before "22:…".
			cuis.add(c.getStartNode().getOffset() + ":" + c.getFeatures().get("cui"));
		}
		Collections.sort(cuis);
		return cuis;
	}

	@Test
	public void annotatesEachPhraseWithTheConceptsFoundInIt() throws Exception {
		List<Annotation> concepts = map(url(), null, null);
		// The first two phrases each yield two concepts, each starting at its phrase's start.
		// "Seen today" yields none.
		assertEquals(Arrays.asList("0:C0008031", "0:C0015967", "22:C0011849", "22:C0025598"), cuis(concepts));
		for (Annotation c : concepts) {
			if ("C0025598".equals(c.getFeatures().get("cui"))) {
				// The metformin concept ends at 53, which is where its phrase ends.
				assertEquals(53L, (long) c.getEndNode().getOffset());
				assertEquals("Metformin", c.getFeatures().get("preferred_name"));
				// semantic_type is compared as an ordered List. semantic_group is cast to a Set
				// and compared with a singleton, so its order does not matter.
				assertEquals(Arrays.asList("orch", "phsu"), c.getFeatures().get("semantic_type"));
				assertEquals(Collections.singleton("CHEM"), (Set<?>) c.getFeatures().get("semantic_group"));
			} else if ("C0008031".equals(c.getFeatures().get("cui"))) {
				assertEquals(Collections.singleton("DISO"), (Set<?>) c.getFeatures().get("semantic_group"));
			}
		}
	}

	@Test
	public void semanticTypesAndGroupsDropTheConceptsOutsideThem() throws Exception {
		// The filter "dsyn" keeps only C0011849. The group filter "CHEM" keeps only C0025598, the
		// metformin concept.
		assertEquals(Arrays.asList("22:C0011849"), cuis(map(url(), "dsyn", null)));
		assertEquals(Arrays.asList("22:C0025598"), cuis(map(url(), null, "CHEM")));
	}

	@Test
	public void anUnreachableServiceFailsExecute() throws Exception {
		int port;
		// Binding a ServerSocket to port 0 and closing it at once yields a port with nothing
		// listening on it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		try {
			map("http://localhost:" + port + "/metamap", null, null);
			fail("no service is listening");
		} catch (ExecutionException e) {
			// The mapper must report the refused connection as an ExecutionException whose cause
			// is the ConnectException.
			assertTrue(e.getCause() instanceof ConnectException);
		}
	}
}
