package gov.va.research.v3nlp.gate.pr;

import gate.Annotation;
import gate.AnnotationSet;
import gate.FeatureMap;
import gate.Resource;
import gate.Utils;
import gate.creole.AbstractLanguageAnalyser;
import gate.creole.ExecutionException;
import gate.creole.ResourceInstantiationException;
import gate.creole.metadata.CreoleParameter;
import gate.creole.metadata.Optional;
import gate.creole.metadata.RunTime;

import gov.va.research.v3nlp.metamap.MetaMapAdapter;

import java.io.IOException;

/**
 * Sends the text of each phrase annotation to MetaMap through metamapAdapter and adds a Concept
 * annotation over the phrase for each concept found, with the features cui, preferred_name,
 * semantic_type (a List) and semantic_group (a Set). Subclasses build the adapter in runtimeInit.
 */
public abstract class AbstractMetaMapUMLSConceptMapper extends AbstractLanguageAnalyser {

	private static final long serialVersionUID = -3925466231948731420L;

	protected MetaMapAdapter metamapAdapter;
	protected String metamapCommandURL;
	private String inputASName;
	private String outputASName;
	private String phraseAnnotationType;

	private boolean runtimeInitialized = false;

	@Override
	public Resource init() throws ResourceInstantiationException {
		// Clearing the flag makes the next execute() call runtimeInit() again.
		runtimeInitialized = false;
		return super.init();
	}

	@Override
	public void reInit() throws ResourceInstantiationException {
		init();
		super.reInit();
	}

	/**
	 * Runs at the first execute() after init(); subclasses set up metamapAdapter before calling
	 * this.
	 */
	protected void runtimeInit() throws Exception {
		// Subclasses reach this only after their own setup. A setup that throws leaves the flag
		// clear, and the next execute() tries again.
		runtimeInitialized = true;
	}

	@Override
	public void execute() throws ExecutionException {
		// The service URL and the other settings are run-time parameters, so setup waits until the
		// first execute().
		if (runtimeInitialized == false) {
			try {
				runtimeInit();
			}
			catch (Exception ex) {
				throw new ExecutionException(ex);
			}
		}
		// A null or empty name selects the default annotation set.
		AnnotationSet inSet = getDocument().getAnnotations(inputASName);
		AnnotationSet outSet = getDocument().getAnnotations(outputASName);
		try {
			// One request per phrase; a failed request stops the rest of the document.
			for (Annotation phrase : inSet.get(phraseAnnotationType).inDocumentOrder()) {
				for (FeatureMap concept : metamapAdapter.getConcepts(Utils.stringFor(getDocument(), phrase))) {
					// Each concept becomes its own annotation over the phrase span, so one phrase
					// can carry several Concept annotations.
					outSet.add(phrase.getStartNode(), phrase.getEndNode(), "Concept", concept);
				}
			}
		} catch (IOException e) {
			// Concepts added for earlier phrases stay in the output set when a later request
			// fails.
			throw new ExecutionException(e);
		}
	}

	public String getMetamapCommandURL() {
		return metamapCommandURL;
	}

	@RunTime
	@CreoleParameter(comment = "The URL of the MetaMap REST service")
	public void setMetamapCommandURL(String metamapCommandURL) {
		this.metamapCommandURL = metamapCommandURL;
	}

	public String getInputASName() {
		return inputASName;
	}

	@Optional
	@RunTime
	@CreoleParameter(comment = "The annotation set holding the phrases. Leave empty for the default annotation set.")
	public void setInputASName(String inputASName) {
		this.inputASName = inputASName;
	}

	public String getOutputASName() {
		return outputASName;
	}

	@Optional
	@RunTime
	@CreoleParameter(comment = "The annotation set where Concept annotations are added. Leave empty for the default annotation set.")
	public void setOutputASName(String outputASName) {
		this.outputASName = outputASName;
	}

	public String getPhraseAnnotationType() {
		return phraseAnnotationType;
	}

	@RunTime
	@CreoleParameter(comment = "The annotation type whose text is sent to MetaMap, one request per annotation")
	public void setPhraseAnnotationType(String phraseAnnotationType) {
		this.phraseAnnotationType = phraseAnnotationType;
	}
}
