/*
 * Labels concepts of a configurable input type using a classifier built from an ARFF header and a
 * model file. The classifier is created on the first execute after init or reInit and reused
 * afterwards. For each concept, execute gathers its covered text, a document type guessed from the
 * document name, its semantic groups, the part-of-speech tags of the tokens on either side, the
 * categories of the section that contains it, and an earlier guess read from inFeature. It then
 * adds an annotation whose type is the returned category, over the same span, in the output set.
 */
package gov.va.research.v3nlp.gate.pr;

import gate.Annotation;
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

import gov.va.research.v3nlp.CategorizeIntoProblemTreatmentTest;
import gov.va.research.v3nlp.common.util.Util;
import gov.va.research.v3nlp.gate.util.AnnotationUtil;

import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;

@CreoleResource(name = "v3NLP Categorizer for the i2b2 2010 challenge", comment = "Categorizes concepts as problem, test, or treatment")
public class I2B2Categorizer extends AbstractLanguageAnalyser {
	private static final long serialVersionUID = -1115384335654402102L;

	private static final Logger LOG = Logger.getLogger(Util.getRuntimeClass().getName());
	/**
	 * Maps a document-type label to a pattern that the whole document name must match,
	 * case-sensitively. The four patterns start with r, a digit, d and p, so at most one can
	 * match: "discharge_12" gives "upmcd", while "Record5" gives none.
	 */
	private static final Map<String, Pattern> DOCTYPE_PATTERN_MAP = new HashMap<String, Pattern>();

	private String inAnnotationSet;
	private String outAnnotationSet;
	private URL arffHeaderFile;
	private URL modelFile;
	private String inAnnotationType;
	private String inFeature;
	private Boolean includeOther;
	private Boolean useDocumentType;
	
	boolean runtimeInitialized = false;
	private CategorizeIntoProblemTreatmentTest categorizer;
	
	static {
		DOCTYPE_PATTERN_MAP.put("beth",     Pattern.compile("record.*"));
		DOCTYPE_PATTERN_MAP.put("partners", Pattern.compile("\\d.*"));
		DOCTYPE_PATTERN_MAP.put("upmcd",    Pattern.compile("discharge.*"));
		DOCTYPE_PATTERN_MAP.put("upmcp",    Pattern.compile("progress.*"));
	}

	
	@Override
	public Resource init() throws ResourceInstantiationException {
		// Clearing the flag makes the next execute build a new classifier from the current
		// arffHeaderFile and modelFile.
		runtimeInitialized = false;
		return super.init();
	}

	@Override
	public void reInit() throws ResourceInstantiationException {
		init();
		super.reInit();
	}

	
	public void runtimeInit() throws Exception {
		categorizer = new CategorizeIntoProblemTreatmentTest(arffHeaderFile, modelFile);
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

		AnnotationSet inASet = null;
		// A null or blank name selects the default set, and the output set below uses the same
		// test.
		if(inAnnotationSet != null && inAnnotationSet.trim().length() != 0)
			inASet = getDocument().getAnnotations(inAnnotationSet);
		else
			inASet = getDocument().getAnnotations();
		
		AnnotationSet outASet = null;
		if(outAnnotationSet != null && outAnnotationSet.trim().length() != 0)
			outASet = getDocument().getAnnotations(outAnnotationSet);
		else
			outASet = getDocument().getAnnotations();
		
		// Tokens and sections are also read from the input set, so they must be there for the
		// context features.
		AnnotationSet i2b2Concepts = inASet.get(inAnnotationType);
		AnnotationSet tokens = inASet.get("Token");
		
		for (Annotation i2b2con:i2b2Concepts) {
			String text = null;
			try {
				text = getDocument().getContent().getContent(i2b2con.getStartNode().getOffset(), i2b2con.getEndNode().getOffset()).toString();
				
				// doctype stays null when document types are turned off or when no pattern matches
				// the name.
				String doctype = useDocumentType ? getDocumentType(getDocument().getName()) : null;
				
				@SuppressWarnings("unchecked")
				Set<String> semgroups = (Set<String>)i2b2con.getFeatures().get("semantic_group");
						
				Annotation prevToken = AnnotationUtil.getPreviousAnnotation(tokens, i2b2con);
				String prevPOSTag = null;
				// The tag is looked up only when a neighbouring token exists and has a feature
				// map. Otherwise an empty string is passed.
				if (prevToken != null && prevToken.getFeatures() != null)
					prevPOSTag = AnnotationUtil.getPOS(inASet, prevToken);
				
				Annotation nextToken = AnnotationUtil.getNextAnnotation(tokens, i2b2con);
				String nextPOSTag = null;
				if (nextToken != null && nextToken.getFeatures() != null)
					nextPOSTag = AnnotationUtil.getPOS(inASet, nextToken);
				
				String sectionCategories = "";
				
				// The first section the set yields whose span contains the concept supplies the
				// categories. A concept in no section, or in a section without that feature, ends
				// up passing "".
				for (Annotation s:inASet.get("section")) {
					if (s.getStartNode().getOffset() <= i2b2con.getStartNode().getOffset() &&
							s.getEndNode().getOffset() >= i2b2con.getEndNode().getOffset()) {
						sectionCategories = (String)s.getFeatures().get("categories");
						break;
					}
				}
				
				String bestGuessCategory = null;
				if(i2b2con.getFeatures() != null)
					bestGuessCategory = (String)i2b2con.getFeatures().get(inFeature);
				
				// Null section categories and tags become "", while doctype, semgroups and
				// bestGuessCategory are passed as null when missing.
				String category = categorizer.categorize(text, doctype,
						sectionCategories == null ? "" : sectionCategories,
						semgroups,
						prevPOSTag == null ? "" : prevPOSTag,
						nextPOSTag == null ? "" : nextPOSTag,
						bestGuessCategory);

				if (category != null && category.trim().length() > 0) {
					// Blank results add nothing, and "other" in any letter case is added only when
					// includeOther is true. A result such as "problem" adds a featureless
					// annotation of type "problem" over the concept's offsets.
					if (!"other".equalsIgnoreCase(category) || includeOther) {
						outASet.add(i2b2con.getStartNode().getOffset(), i2b2con.getEndNode().getOffset(), category, Factory.newFeatureMap());
					}
				}
			} catch (Exception e) {
				// The first failure stops the loop, and annotations already added for earlier
				// concepts stay in the output set.
				throw new ExecutionException(e);
			}
		}
	}
	
	private String getDocumentType(String filename) {
		for (Map.Entry<String, Pattern> doctypePattern:DOCTYPE_PATTERN_MAP.entrySet()) {
			if (doctypePattern.getValue().matcher(filename).matches()) {
				return doctypePattern.getKey();
			}
		}
		return null;
	}
	
	private static String getSemanticTypes(AnnotationSet concepts) {
		Set<String> semtypeSet = new HashSet<String>();

		if (concepts != null && concepts.size() > 0) {
			for (Annotation c:concepts) {
				@SuppressWarnings("unchecked")
				Collection<String> semtypes = (Collection<String>)c.getFeatures().get("semantic_type");
				if (semtypes != null && semtypes.size() > 0) {
					semtypeSet.addAll(semtypes);
				}
			}
		}

		return getSemanticTypes(semtypeSet);
	}
	
	private static String getSemanticTypes(Collection<String> semanticTypeSet) {
		if (semanticTypeSet == null || semanticTypeSet.size() == 0) {
			return "";
		}

		StringBuilder sb = new StringBuilder();

		boolean first = true;
		for (String semtype:semanticTypeSet) {
			if (first) {
				first = false;
			} else {
				sb.append(';');
			}
			sb.append(semtype);
		}

		return sb.toString();
	}

	
	public String getInAnnotationSet() {
		return inAnnotationSet;
	}

	@Optional
	@RunTime
	@CreoleParameter(comment = "Annotation set to be categorized.  Leave empty or null for the default annotation set.")
	public void setInAnnotationSet(String inAnnotationSet) {
		this.inAnnotationSet = inAnnotationSet;
	}

	public String getOutAnnotationSet() {
		return outAnnotationSet;
	}

	@Optional
	@RunTime
	@CreoleParameter(comment = "Annotation set where new annotations will be added.  Leave empty or null for the default annotation set.")
	public void setOutAnnotationSet(String outAnnotationSet) {
		this.outAnnotationSet = outAnnotationSet;
	}

	public URL getArffHeaderFile() {
		return arffHeaderFile;
	}

	@RunTime
	@CreoleParameter(comment = "ARFF Header File")
	public void setArffHeaderFile(URL arffHeaderFile) {
		// A change to this or to modelFile takes effect only after init or reInit clears
		// runtimeInitialized, since execute reuses the classifier it already built.
		this.arffHeaderFile = arffHeaderFile;
	}

	public URL getModelFile() {
		return modelFile;
	}

	@RunTime
	@CreoleParameter(comment = "Model File")
	public void setModelFile(URL modelFile) {
		this.modelFile = modelFile;
	}

	public String getInAnnotationType() {
		return inAnnotationType;
	}

	@RunTime
	@CreoleParameter(comment = "Annotation type to use as the previous best guess category")
	public void setInAnnotationType(String inAnnotationType) {
		this.inAnnotationType = inAnnotationType;
	}

	public String getInFeature() {
		return inFeature;
	}

	@RunTime
	@CreoleParameter(comment = "Feature containing the previous best guess category")
	public void setInFeature(String inFeature) {
		this.inFeature = inFeature;
	}

	public Boolean getIncludeOther() {
		return includeOther;
	}

	@RunTime
	@CreoleParameter(comment = "Assign default other category when no category can be mapped")
	public void setIncludeOther(Boolean includeOther) {
		this.includeOther = includeOther;
	}

	public Boolean getUseDocumentType() {
		return useDocumentType;
	}

	@RunTime
	@CreoleParameter(comment = "Include document type in analysis")
	public void setUseDocumentType(Boolean useDocumentType) {
		this.useDocumentType = useDocumentType;
	}
}
