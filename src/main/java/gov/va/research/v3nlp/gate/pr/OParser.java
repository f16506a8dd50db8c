/*
 * Runs the OpenNLP chunker and turns the B-, I- and O chunk tags it leaves on Token annotations
 * into Phrase annotations whose type feature is the phrase tag, such as NP. Before chunking, each
 * Token's category feature is filled from the PartOfSpeech annotation at its offsets, and that
 * feature is stripped again at the end. The post-processing walks the tokens in order and closes a
 * phrase whenever a new one begins. It gives O tokens one-token phrases, can merge NP "of" NP into
 * one NP, and merges back-to-back PP or VP chunks. A chunker failure is logged, and the
 * post-processing still runs.
 */
package gov.va.research.v3nlp.gate.pr;

import gate.Annotation;
import gate.AnnotationSet;
import gate.Factory;
import gate.FeatureMap;
import gate.Node;
import gate.Resource;
import gate.creole.ExecutionException;
import gate.creole.ResourceInstantiationException;
import gate.creole.metadata.CreoleParameter;
import gate.creole.metadata.CreoleResource;
import gate.creole.metadata.Optional;
import gate.creole.metadata.RunTime;
import gate.opennlp.OpenNlpChunker;

import gov.va.research.v3nlp.common.util.Util;
import gov.va.research.v3nlp.gate.util.AnnotationUtil;

import mellalix.util.OffsetComparator;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * A GATE processing resource that wraps an OpenNLP chunker (gate.opennlp.OpenNlpChunker)
 * and post-processes its output into Phrase annotations.
 * 
 * For example, noun phrases separated by "of" can be fused into a single phrase.
 *
 */
@CreoleResource(name = "v3NLP O-Parser", 
		comment = "OpenNLP Chunker plus post processing")
public class OParser extends OpenNlpChunker {

	private static final long serialVersionUID = -4148589851692820228L;
	
	private static final Logger LOG = 
		Logger.getLogger(Util.getRuntimeClass().toString());
	
	/**
	 * When not TRUE, including null, NP "of" NP merging is off.
	 */
	private Boolean joinOnOf = true;

	/**
	 * runtimeInit only sets this flag, so the first execute after init or reInit merely marks the
	 * resource as ready.
	 */
	private boolean runtimeInitialized = false;
	
	public OParser() {
		super();
	}

	@Override
	public Resource init() throws ResourceInstantiationException {
		runtimeInitialized = false;
		return super.init();
	}

		
	@Override
	public void reInit() throws ResourceInstantiationException {
		init();
		super.reInit();
	}

	public void runtimeInit() throws IOException, URISyntaxException {
		runtimeInitialized = true;
	}

	@Override
	public void execute() throws ExecutionException {
		if (runtimeInitialized == false) {
			try {
				runtimeInit();
			}
			catch (Exception ex) {
				throw new ExecutionException(ex);
			}
		}
		AnnotationSet annSet = getDocument().getAnnotations(getAnnotationSetName());
		// Category is placed on the Tokens before the chunker runs and removed at the end of
		// execute, so later resources see Tokens without it.
		copyPOSAnnotationsToToken(annSet);
		try {
			super.execute();
		} catch (ExecutionException e) {
			LOG.warning(e.getMessage());
			//ignore
		} 

		// performing minor fixes to the parser's output
		
		List<Annotation> tokList = new ArrayList<Annotation>(annSet.get("Token"));
		// The loop treats tokens at i-1 and i+1 as text neighbours, so the list must be in
		// document order.
		Collections.sort(tokList, new OffsetComparator());
		
		// pStartNode marks where the open phrase starts and is null when no phrase is open; phrTag
		// then holds that phrase's tag.
		Node pStartNode = null;
		String phrTag = null; // previous tag
		for (int i = 0; i < tokList.size(); i++) {
			Annotation tok = tokList.get(i);
			
			final String chunk = (String) tok.getFeatures().get("chunk");
			
			if (chunk == null || chunk.length() <= 0)
				continue;
			
			char firstChar = chunk.charAt(0);
			
			boolean join = false;
			
			// cope with the case when "I" is not preceded by "B"
			if (firstChar == 'I' && (phrTag == null || !phrTag.equals(chunk.substring(2)))) {
				// An I- tag with no open phrase, or with a different tag from the open one, is
				// handled as B-. For example, B-NP followed by I-VP closes the NP and opens a VP.
				logTagMismatch(tokList, phrTag, i, tok, chunk);
				firstChar = 'B';
			}
			
			// chunk is the beginning or outside or ...
			if (firstChar != 'I') {
				if (pStartNode != null) {
					if ("NP".equals(phrTag)) {
						// If this token is "of" and the next is B-NP, the open NP is extended and
						// i++ skips that B-NP. Given "history of chest pain", one NP results, and
						// so does "history of pain" at the end of the tokens.
						if (Boolean.TRUE.equals(this.joinOnOf) && i + 1 < tokList.size()) {
							join = isNBar(tokList.get(i), tokList.get(i + 1));
							if (join) {
								i++;
							}
						}
					} else {
						// Adjacent chunks both tagged PP, or both tagged VP, stay one phrase: for
						// B-VP then B-VP, join is true, the open VP keeps its start and nothing is
						// written here.
						if (firstChar != 'O' && phrTag != null) {
							String thisTag = chunk.substring(2);
							if (phrTag.equals(thisTag) && ("PP".equals(phrTag) || "VP".equals(phrTag))) {
								join = true;
							}
						}					
					}
					if (!join) {
						// Ends the open phrase at the previous token, since token i already
						// belongs to the next chunk.
						addAnnotation(annSet, pStartNode, tokList.get(i-1).getEndNode(), phrTag); 
					}
				}
				if (!join) {
					pStartNode = null;
					if (firstChar == 'O') {
						// An O token becomes a one-token Phrase typed by its POS category, and no
						// phrase is left open.
						addAnnotation(annSet, tok.getStartNode(), tok.getEndNode(), 
								((String) tok.getFeatures().get("category")));
						phrTag = null;
					} else {
						phrTag = chunk.substring(2);
						pStartNode = tok.getStartNode();
					}
				}
			}
		}
		
		// A phrase still open after the last token ends at that token.
		if (pStartNode != null) {
			addAnnotation(annSet, pStartNode, tokList.get(tokList.size()-1).getEndNode(), phrTag);
		}
		
		removeTokenPOSAnnotations(annSet);
	}

	private void removeTokenPOSAnnotations(AnnotationSet annSet) {
		AnnotationSet tokAS = annSet.get("Token");
		for (Annotation tokA : tokAS) {
			tokA.getFeatures().remove("category");
		}		
	}

	private void copyPOSAnnotationsToToken(AnnotationSet aSet) {
		AnnotationSet tokAS = aSet.get("Token");
		for (Annotation tokA : tokAS) {
			// For each Token, the PartOfSpeech annotations at its offsets are scanned and the
			// first non-empty value wins. If none is non-empty, the last value seen is still
			// copied, as long as it is not null.
			AnnotationSet posAS = AnnotationUtil.getAnnotationsWithOffsets(aSet, "PartOfSpeech", 
					tokA.getStartNode().getOffset(), tokA.getEndNode().getOffset());
			if (posAS != null && posAS.size() > 0) {
				String pos = null;
				for (Annotation posA : posAS) {
					pos = (String) posA.getFeatures().get("value");
					if (pos != null && pos.length() > 0) {
						break;
					}
				}
				if (pos != null) {
					tokA.getFeatures().put("category", pos);
				}
			}				
		}
	}

	private void logTagMismatch(final List<Annotation> tokList, String phrTag, int i, Annotation tok,
			String chunk) {
		// Collects the tokens between the nearest O-tagged token before position i and the nearest
		// one after it, and logs their chunk tags and strings at FINE level.
		int h = i - 1;
		while (h >= 0 && !"O".equals(tokList.get(h).getFeatures().get("chunk"))) h--;
		int j = i + 1;
		while (j < tokList.size() && !"O".equals(tokList.get(j).getFeatures().get("chunk"))) j++;
		StringBuilder context = new StringBuilder();
		for (int k = h + 1; k < j; k++) {
			context.append("["+ tokList.get(k).getFeatures().get("chunk") + " " + tokList.get(k).getFeatures().get("string")+"]");
		}
		String tokString = (String) tok.getFeatures().get("string");
		LOG.fine("Document "+ this.getDocument().getName()+", token["+ i + "] \""+ tokString + "\", beginning and inside tag mismatch (" + phrTag + " != " + chunk.substring(2) + "), starting new phrase.  "+context.toString()); 
	}

	private boolean isNBar(final Annotation nextToken, final Annotation nextNextToken) {
		boolean isNBar = false;
		final String nextString = (String) nextToken.getFeatures().get("string");
		// Only the word "of", in any case, followed by a token tagged B-NP, qualifies.
		if ("of".equalsIgnoreCase(nextString)) { // TODO make it configurable
			String nextNextChunk = (String) nextNextToken.getFeatures().get("chunk");
			if ("B-NP".equals(nextNextChunk)) {
				isNBar = true;
			}
		}
		return isNBar;
	}

	private void addAnnotation(AnnotationSet annSet, Node startNode, Node endNode, String phraseType) {
		FeatureMap fm = Factory.newFeatureMap();
		fm.put("type", phraseType);
		annSet.add(startNode, endNode, "Phrase", fm);
		
	}
	
	@Override
	public String getAnnotationSetName() {
		return super.getAnnotationSetName();
	}

	@Override
	@Optional
	@RunTime
	@CreoleParameter(comment = "Restrict chunking to the named annotation set")
	public void setAnnotationSetName(String annotationSetName) {
		super.setAnnotationSetName(annotationSetName);
	}

	@Override
	public URL getModel() {
		return super.getModel();
	}

	@Override
	@CreoleParameter(comment="The Maxent model to use for chunking.")	
	public void setModel(URL model) {		
		super.setModel(model);
	}

	public Boolean getJoinOnOf() {
		return this.joinOnOf;
	}
	
	@Optional
	@RunTime
	@CreoleParameter(comment = "Join noun phrases separated by \"of\" into a single N-bar (compound noun phrase).")
	public void setJoinOnOf(final Boolean joinOnOf) {
		this.joinOnOf = joinOnOf;
	}
}
