/*
 * Loads a table of key|value lines from addURL on the first execute after init or reInit and keeps
 * it in addMap. Each later execute scans every NounPhrase of the chosen set against that table.
 * The runtimeInitialized flag is the only link between the two steps: init clears it, so the next
 * execute rereads the file, and later executes reuse the loaded map.
 */
package gov.va.research.v3nlp.gate.pr;

import gate.Annotation;
import gate.AnnotationSet;
import gate.Factory;
import gate.FeatureMap;
import gate.Resource;
import gate.creole.AbstractLanguageAnalyser;
import gate.creole.ExecutionException;
import gate.creole.ResourceInstantiationException;
import gate.creole.metadata.CreoleParameter;
import gate.creole.metadata.CreoleResource;
import gate.creole.metadata.Optional;
import gate.creole.metadata.RunTime;
import gate.util.InvalidOffsetException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * For each NounPhrase whose text contains a key from the add file, sets feature "t" to that key's
 * value on the i2b2concept annotations over the phrase, or adds a new annotation of annotationType
 * (i2b2concept when not set) over the whole phrase if there are none.
 */
@CreoleResource(name = "v3NLP Concept Adder", comment = "")
public class ConceptAdder extends AbstractLanguageAnalyser {
	private static final long serialVersionUID = 8565616460056584809L;

	private static final Logger LOG = Logger.getLogger(ConceptAdder.class.getName());

	private String annotationSet;
	private String annotationType;
	private URL addURL;
	private boolean runtimeInitialized = false;
	/**
	 * Filled only by runtimeInit, so it stays null until the first execute.
	 */
	private Map<String, String> addMap;
	
	@Override
	public Resource init() throws ResourceInstantiationException {
		// Cleared so the add file is read again on the next execute, which picks up a changed
		// addURL.
		runtimeInitialized = false;
		return super.init();
	}

	@Override
	public void reInit() throws ResourceInstantiationException {
		init();
		super.reInit();
	}


	public void runtimeInit() throws IOException {
		addMap = new HashMap<String, String>();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(addURL.openStream()))) {
			String line = null;
		
			// Each line has the form key|value
			while ((line = br.readLine()) != null) {
				// The key is the text before the first bar and the value is everything after it,
				// so "a|b|c" maps "a" to "b|c". A line with no bar gives an index of -1 and makes
				// substring throw. A repeated key keeps the value from its last line.
				int barIdx = line.indexOf('|');
				addMap.put(line.substring(0, barIdx), line.substring(barIdx + 1));
			}
		}
		
		runtimeInitialized = true;
		
	}

	
	public void execute() throws ExecutionException {
		if (!runtimeInitialized) {
			try {
				runtimeInit();
			} catch (Exception e) {
				throw new ExecutionException(e);
			}
		}
		
		AnnotationSet aset = null;
		if(annotationSet != null && annotationSet.trim().length() != 0)
			aset = getDocument().getAnnotations(annotationSet);
		else
			aset = getDocument().getAnnotations();
		
		AnnotationSet npSet = aset.get("NounPhrase");
		
		for (Annotation np:npSet) {
			try {
				// Keys are matched as plain, case-sensitive substrings of the covered text, so the
				// key "pain" also matches the phrase "painful joints".
				String npText = getDocument().getContent().getContent(np.getStartNode().getOffset(), np.getEndNode().getOffset()).toString();
				// At most one entry is applied per phrase, because both branches below end with
				// break. The map is a HashMap, so when two keys occur in the same phrase, the one
				// applied follows the map's iteration order rather than the file's line order.
				for (Map.Entry<String, String> addOfSemtype:addMap.entrySet()) {
					if (npText.contains(addOfSemtype.getKey())) {
						AnnotationSet existingConcepts = aset.get("i2b2concept", np.getStartNode().getOffset(), np.getEndNode().getOffset() );
						
						// When concepts exist, each one gets the new "t" value and no annotation
						// is added, even if annotationType names some other type.
						if (!existingConcepts.isEmpty()) {
							for (Annotation existingConcept:existingConcepts) {
								existingConcept.getFeatures().put("t", addOfSemtype.getValue());
							}
							break;
						}
						
						FeatureMap fm = Factory.newFeatureMap();
						fm.put("t", addOfSemtype.getValue());
						// The new annotation reuses the phrase's own start and end nodes. A blank
						// annotationType counts the same as null.
						aset.add(np.getStartNode(), np.getEndNode(), annotationType == null
								|| annotationType.trim().length() == 0 ? "i2b2concept" : annotationType, fm);
						break;
					}
				}
			} catch (InvalidOffsetException e) {
				throw new ExecutionException(e);
			}
		}
	}

	@Optional
	@RunTime
	@CreoleParameter(comment = "The name of the annotation set to which annotations will be added")
	public void setAnnotationSet(String annotationSet) {
		this.annotationSet = annotationSet;
	}

	public String getAnnotationSet(){
		return annotationSet;
	}

	@Optional
	@RunTime
	@CreoleParameter(comment = "Annotation type to give new annotations")
	public void setAnnotationType(String annotationType) {
		this.annotationType = annotationType;
	}

	public String getAnnotationType(){
		return annotationType;
	}

	@Optional
	@RunTime
	@CreoleParameter(comment = "")
	public void setAddURL(URL addURL) {
		this.addURL = addURL;
	}

	public URL getAddURL(){
		return addURL;
	}
}
