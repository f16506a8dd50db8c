/*
 * Runs the OpenNLP POS tagger, which leaves its tags in the category feature of Token annotations.
 * Each tag is then moved into the value feature of a PartOfSpeech annotation at the same offsets,
 * and category is removed from every Token. init first opens the dictionary URL, so a dictionary
 * that cannot be read fails initialisation. OParser copies these PartOfSpeech values back onto the
 * Tokens before chunking.
 */
package gov.va.research.v3nlp.gate.pr;

import gate.Annotation;
import gate.AnnotationSet;
import gate.Factory;
import gate.FeatureMap;
import gate.Resource;
import gate.creole.ExecutionException;
import gate.creole.ResourceInstantiationException;
import gate.creole.metadata.CreoleParameter;
import gate.creole.metadata.CreoleResource;
import gate.creole.metadata.Optional;
import gate.creole.metadata.RunTime;
import gate.opennlp.OpenNlpPOS;
import gate.util.InvalidOffsetException;

import gov.va.research.v3nlp.common.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.Logger;

/**
 * Runs the OpenNLP POS tagger and moves the resulting Token categories
 * into PartOfSpeech annotations.
 * 
 */
@CreoleResource(name = "v3NLP OpenNLP POS Tagger Adapter", 
		comment = "Uses OpenNLP POS tagger to add POS tags to Token annotations")
public class OpenNLPPOSTaggerAdapter extends OpenNlpPOS {

	private static final long serialVersionUID = -4148589851692820228L;
	
	private static final Logger LOG = 
		Logger.getLogger(Util.getRuntimeClass().toString());
	
	private boolean runtimeInitialized = false;


	@Override
	public Resource init() throws ResourceInstantiationException {
		runtimeInitialized = false;
		
		// Verify that the dictionary URL can be opened before initializing the tagger.
		try {
			// Opening the stream is the check: an IOException here fails init before super.init
			// runs.
			InputStream is = getDictionary().openStream();
			is.available();
			is.close();
		} catch (IOException e) {
			throw new ResourceInstantiationException(e);
		}
		return super.init();
	}

		
	@Override
	public void reInit() throws ResourceInstantiationException {
		init();
		super.reInit();
	}

	/**
	 * Only sets the flag; execute calls it once after each init or reInit.
	 */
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
		super.execute();
		// Move POS to new PartOfSpeech annots
		AnnotationSet aset = getDocument().getAnnotations(getAnnotationSetName());
		AnnotationSet tokenAS = aset.get("Token");
		for (Annotation tokenA : tokenAS) {
			String pos = (String) tokenA.getFeatures().get("category");
			if (pos != null && pos.length() > 0) {
				// PartOfSpeech annotations found at the token's offsets are overwritten with the
				// new tag, so running the tagger again updates them instead of adding duplicates.
				// A new annotation is added only when none is found.
				AnnotationSet existingPOSAS = aset.get("PartOfSpeech", tokenA.getStartNode().getOffset(), tokenA.getEndNode().getOffset()); 
				if (existingPOSAS != null && existingPOSAS.size() > 0) {
					for (Annotation existingA : existingPOSAS) {
						existingA.getFeatures().put("value", pos);
					}
				} else {
					FeatureMap posFM = Factory.newFeatureMap();
					posFM.put("value", pos);
					try {
						aset.add(tokenA.getStartNode().getOffset(), tokenA.getEndNode().getOffset(), "PartOfSpeech", posFM);
					} catch (InvalidOffsetException e) {
						throw new ExecutionException(e);
					}
				} 
			}
			// Category is removed from every Token, including those with an empty or missing tag,
			// so tags survive only on PartOfSpeech annotations.
			tokenA.getFeatures().remove("category");
		}
	}

	@Override
	public String getAnnotationSetName() {
		return super.getAnnotationSetName();
	}

	@Override
	@Optional
	@RunTime
	@CreoleParameter(comment = "Restrict tagging to the named annotation set")
	public void setAnnotationSetName(String annotationSetName) {
		super.setAnnotationSetName(annotationSetName);
	}

	@Override
	public URL getModel() {
		return super.getModel();
	}

	@Override
	@CreoleParameter(comment="The Maxent model to use for tagging.")	
	public void setModel(URL model) {		
		super.setModel(model);
	}


    @Override
    public URL getDictionary() {
	return super.getDictionary();
    }
    
    @Override
    @CreoleParameter(comment = "The POS dictionary to use for tagging.")
    public void setDictionary(URL dictionary) {
	super.setDictionary(dictionary);
    }

    @Override
    public String getDictionaryEncoding() {
	return super.getDictionaryEncoding();
    }
    
    @Override
    @CreoleParameter(defaultValue = "UTF-8", comment = "The encoding of the POS dictionary.")
    public void setDictionaryEncoding(String dictionaryEncoding) {
	super.setDictionaryEncoding(dictionaryEncoding);
    }
}
