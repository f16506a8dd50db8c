/*
 * Adds an annotation of the configured type, with no features, over every match of a regular
 * expression in the whole document text. PatternFileParser builds the expression from the file at
 * patternURL on the first execute after init or reInit, and it is reused for later documents. A
 * null or blank set name selects the default annotation set.
 */
package gov.va.research.v3nlp.gate.pr;

import gate.AnnotationSet;
import gate.Factory;
import gate.Resource;
import gate.creole.AbstractLanguageAnalyser;
import gate.creole.ExecutionException;
import gate.creole.ResourceInstantiationException;
import gate.creole.metadata.CreoleParameter;
import gate.creole.metadata.CreoleResource;
import gate.creole.metadata.Optional;
import gate.creole.metadata.RunTime;
import gate.util.InvalidOffsetException;

import gov.va.research.v3nlp.common.util.Util;
import gov.va.vinci.nlp.dict.util.PatternFileParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@CreoleResource(
     name="v3NLP Pattern Annotator", 
     comment = "Adds annotations where patterns are matched")
public class PatternAnnotator extends AbstractLanguageAnalyser {
	private static final long serialVersionUID = 8778994710184020409L;
	private static final Logger LOG = 
		Logger.getLogger(Util.getRuntimeClass().getName());
	private String annotationSet;
	private String annotationType;
	private URL patternURL;
	/**
	 * Set only by runtimeInit and shared across documents until the next init.
	 */
	private Pattern pattern;
	
	private boolean runtimeInitialized = false;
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

	public void runtimeInit() throws IOException {
		// The reader is closed by try-with-resources and uses the platform default charset. The
		// flag is set only after parsing succeeds, so a failed load is retried on the next
		// execute.
		try (Reader r = new InputStreamReader(patternURL.openStream())) {
			pattern = PatternFileParser.parse(r);
		}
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
	    AnnotationSet aset = null;
	    if (annotationSet == null || annotationSet.trim().length() == 0) 
	       aset = getDocument().getAnnotations();
	    else
	       aset = getDocument().getAnnotations(annotationSet);
		String docText = getDocument().getContent().toString();
		Matcher m = pattern.matcher(docText);
		// find returns non-overlapping matches from left to right, and match offsets become
		// annotation offsets. For example, \d+ over "BP 120/80" adds annotations at 3-6 and 7-9.
		while (m.find()) {
			try {
				// A zero-length match adds a zero-length annotation.
				aset.add(Long.valueOf(m.start()), Long.valueOf(m.end()), annotationType, 
						Factory.newFeatureMap());
			} catch (InvalidOffsetException e) {
				throw new ExecutionException(e);
			}
		}
	}
	/**
	 * @return the annotationSet
	 */
	public String getAnnotationSet() {
		return annotationSet;
	}
	/**
	 * @param annotationSet the annotationSet to set
	 */
	@Optional
	@RunTime
	@CreoleParameter(comment = "The name of the annotation set to which annotations will be added")
	public void setAnnotationSet(final String annotationSet) {
		this.annotationSet = annotationSet;
	}
	/**
	 * @return the annotationType
	 */
	public String getAnnotationType() {
		return annotationType;
	}
	/**
	 * @param annotationType the annotationType to set
	 */
	@RunTime
	@CreoleParameter(comment = "Annotation type to give new annotations")
	public void setAnnotationType(final String annotationType) {
		this.annotationType = annotationType;
	}
	/**
	 * @return the patternURL
	 */
	public URL getPatternURL() {
		return patternURL;
	}
	/**
	 * @param patternURL the patternURL to set
	 */
	@Optional
	@RunTime
	@CreoleParameter(comment = "URL of file containing pattern")
	public void setPatternURL(final URL patternURL) {
		this.patternURL = patternURL;
	}
}
