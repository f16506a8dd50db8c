package gov.va.research.v3nlp.metamap;

import gate.FeatureMap;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

/**
 * A connection to a MetaMap service: configured once by init, then asked for the UMLS concepts
 * of one piece of text at a time.
 */
public interface MetaMapAdapter {

	/**
	 * @param url the service URL
	 * @param termProcessing true to have MetaMap treat each text as a single phrase; may be null
	 * @param semanticTypes semantic type abbreviations to restrict the concepts to; may be null
	 * @param semanticGroups semantic group abbreviations to restrict the concepts to; may be null
	 */
	public void init(String url, Boolean termProcessing, List<String> semanticTypes,
			List<String> semanticGroups) throws URISyntaxException, IOException;

	/**
	 * @return one feature map per concept: cui, preferred_name, semantic_type (a List) and
	 *         semantic_group (a Set)
	 */
	public List<FeatureMap> getConcepts(String text) throws IOException;
}
