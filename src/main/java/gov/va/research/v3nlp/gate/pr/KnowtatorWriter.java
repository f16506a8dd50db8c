package gov.va.research.v3nlp.gate.pr;

import gate.Annotation;
import gate.AnnotationSet;
import gate.Document;
import gate.DocumentContent;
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

import gov.va.research.v3nlp.common.util.Util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Writes a Gate annotation set into a Knowtator XML file */
@CreoleResource(name = "v3NLP Knowtator Writer", comment = "Writes annotations in Knowtator format")
public class KnowtatorWriter extends AbstractLanguageAnalyser {
	private static final long serialVersionUID = -8171821834437197127L;
	private static final Logger LOG = Logger.getLogger(Util.getRuntimeClass().getName());

	private String inputASName;
	private String annotationType;
	private String featureForKnowtatorClass;
	private List<String> featuresForKnowtatorSlots;
	private Map<String, String> featureValueToClassNameMap;

	private DateFormat dateFormat;

	/**
	 * Ids start from the creation time in milliseconds and are incremented before each use, so the
	 * first id is seed + 1.
	 */
	private long mentionId = System.currentTimeMillis();

	/** Sets the annotation set to process */
	@Optional
	@RunTime
	@CreoleParameter(comment = "The name of the annotation set to process")
	public synchronized void setInputASName(String name) {
		inputASName = name;
	}

	public synchronized String getInputASName() {
		return inputASName;
	}

	/**
	 * Sets the annotation type to process
	 * 
	 * @param annotationType
	 *            Annotation type name
	 */
	@RunTime
	@CreoleParameter(comment = "The annotation type to export")
	public synchronized void setAnnotationType(String annotationType) {
		this.annotationType = annotationType;
	}

	public synchronized String getAnnotationType() {
		return annotationType;
	}

	/**
	 * Sets the annotation feature to be used as the top level Knowtator
	 * 'mentionClass'
	 * 
	 * @param featureForKnowtatorClass
	 *            The Feature to be used
	 */
	@RunTime
	@CreoleParameter(comment = "The feature whose value will become the Knowtator class")
	public void setFeatureForKnowtatorClass(String featureForKnowtatorClass) {
		this.featureForKnowtatorClass = featureForKnowtatorClass;
	}

	public String getFeatureForKnowtatorClass() {
		return featureForKnowtatorClass;
	}

	/**
	 * Sets the annotation features to be used as Knowtator 'mentionSlot's
	 * 
	 * @param featuresForKnowtatorSlots
	 *            The features to be used
	 */
	@RunTime
	@CreoleParameter(comment = "The features to include as Knowtator slots")
	public void setFeaturesForKnowtatorSlots(List<String> featuresForKnowtatorSlots) {
		this.featuresForKnowtatorSlots = featuresForKnowtatorSlots;
	}

	public List<String> getFeaturesForKnowtatorSlots() {
		return featuresForKnowtatorSlots;
	}

	/**
	 * Map feature values associated with 'featureForKnowtatorClass' to Knowtator
	 * mentionClass names. I.e. "disease_number_icd10_code" found in the
	 * featureForKnowtatorClass will be replaced with whatever term the
	 * 'disease_number_icd10_code' is mapped to in classNameMap.
	 * 
	 * @param classNameMap
	 *            Map of featureValues for featureForKnowtatorClass to
	 *            mentionClass names
	 */
	@RunTime
	@CreoleParameter(comment = "Map of feature values for knowtator class (from featureForKnowtatorClass) to names to use for the Knowtator class")
	public void setFeatureValueToClassNameMap(Map<String, String> classNameMap) {
		this.featureValueToClassNameMap = classNameMap;
	}

	public Map<String, String> getFeatureValueToClassNameMap() {
		return featureValueToClassNameMap;
	}

	@Override
	public synchronized void reInit() throws ResourceInstantiationException {
		super.reInit();
		init();
	}

	@Override
	public synchronized Resource init() throws ResourceInstantiationException {
		super.init();
		return this;
	}

	public synchronized void execute() throws ExecutionException {
		Document doc = getDocument();
		if (doc == null)
			return;

		AnnotationSet aset = doc.getAnnotations(inputASName).get(annotationType);
		
		// Remove duplicate annots with same offsets and class name
		Set<Annotation> nodupSet = removeDuplicates(aset);
		
		try {
			// When nothing is left after de-duplication, no file is written. The file goes to the
			// working directory as "<docName>.knowtator.xml".
			if(nodupSet!=null && nodupSet.size()>0) {
				org.w3c.dom.Document xdoc = buildXMLDoc(doc, nodupSet);
				try (FileOutputStream fos = new FileOutputStream(doc.getName() + ".knowtator.xml")) {
					OutputFormat of = new OutputFormat(xdoc);
					of.setIndent(1);
					of.setIndenting(true);

					XMLSerializer serializer = new XMLSerializer(fos, of);
					serializer.asDOMSerializer();
					serializer.serialize(xdoc);
				}
			}
		} catch (IOException e) {
			throw new ExecutionException(e);
		} catch (InvalidOffsetException e) {
			throw new ExecutionException(e);
		}
	}

	/**
	 * Two annotations are duplicates when start, end and class feature value all match. The hash
	 * and equals use the same three fields.
	 */
	class AnnotationKey {
		Long start;
		Long end;
		String type;

		AnnotationKey(Annotation annotation) {
			start = annotation.getStartNode().getOffset();
			end = annotation.getEndNode().getOffset();
			// The class feature must be a String or absent; any other value type throws
			// ClassCastException here.
			type = (String) annotation.getFeatures().get(featureForKnowtatorClass);
		}

		@Override
		public int hashCode() {
			int hs = 17;
			hs = 31 * hs + start.hashCode();
			hs = 31 * hs + end.hashCode();
			hs = 31 * hs + (type == null ? 0 : type.hashCode());
			return hs;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof AnnotationKey))
				return false;

			AnnotationKey o = (AnnotationKey) obj;

			if (start == null ? o.start != null : !start.equals(o.start))
				return false;
			if (end == null ? o.end != null : !end.equals(o.end))
				return false;
			if (type == null ? o.type != null : !type.equals(o.type))
				return false;

			return true;
		}
	}

	/**
	 * Returns set of annotations with duplicate offsets and class name removed
	 * 
	 * @param aset AnnotationSet to check
	 * @return Unique annotation set
	 */
	private Set<Annotation> removeDuplicates(AnnotationSet aset) {
		Set<AnnotationKey> nodupKeys = new HashSet<AnnotationKey>();
		// A HashSet is used, so the output order is not document order.
		Set<Annotation> nodupAS = new HashSet<Annotation>();
		for (Annotation a : aset) {
			// The first annotation seen for a key is kept and later ones with equal key are
			// dropped. Which one survives depends on the set's iteration order.
			if (nodupKeys.add(new AnnotationKey(a))) {
				nodupAS.add(a);
			}
		}
		
		return nodupAS;
	}
	
	/**
	 * Builds & returns an XML document for the annotations
	 */
	private org.w3c.dom.Document buildXMLDoc(Document doc, Set<Annotation> aset) throws InvalidOffsetException {
		org.w3c.dom.Document xdoc = new DocumentImpl();
		Element root = xdoc.createElement("annotations");
		root.setAttribute("textSource", doc.getName());

		List<Node> annotationList = new ArrayList<Node>(aset.size());
		List<Node> classMentionList = new ArrayList<Node>(aset.size());
		for (Annotation a : aset) {
			// One id is shared by the annotation's mention and its classMention, which is what
			// links the two elements.
			String classMentionId = getMentionId();
			annotationList.add(buildAnnotation(a, doc.getContent(), xdoc, classMentionId));
			
			// Look up feature value in map & set className
			String className = featureValueToClassNameMap.get(a.getFeatures().get(featureForKnowtatorClass));
			classMentionList.addAll(buildClassMention(classMentionId, xdoc, className, a.getFeatures()));
		}

		// All annotation elements are appended before any classMention elements.
		for (Node aNode : annotationList) {
			root.appendChild(aNode);
		}

		for (Node cmNode : classMentionList) {
			root.appendChild(cmNode);
		}

		xdoc.appendChild(root);
		return xdoc;
	}

	private List<Node> buildClassMention(String classMentionId, org.w3c.dom.Document xdoc, String className,
			FeatureMap featureMap) {
		List<Node> mentions = new ArrayList<Node>();

		// Build classMention elem with id
		Element classMention = xdoc.createElement("classMention");
		classMention.setAttribute("id", classMentionId);

		// Build top level mentionClass elem. featureForKnowtatorClass value
		// is matched up to a name via the featureValueToClassNameMap
		Element mentionClass = xdoc.createElement("mentionClass");
		mentionClass.setAttribute("id", className);
		mentionClass.setTextContent(className);
		classMention.appendChild(mentionClass);
		mentions.add(classMention);

		// Generate Knowtator mentionSlots & append as hasSlotMention
		for (Map.Entry<Object, Object> feature : featureMap.entrySet()) {
			// featuresForKnowtatorSlots must be set, since contains() is called on it.
			if (featuresForKnowtatorSlots.contains(feature.getKey())) {
				// A fresh id is referenced both by hasSlotMention and by the stringSlotMention
				// built for it.
				String slotMentionId = getMentionId();

				Element hasSlotMention = xdoc.createElement("hasSlotMention");
				hasSlotMention.setAttribute("id", slotMentionId);
				classMention.appendChild(hasSlotMention);

				mentions.add(buildSlotMention(slotMentionId, xdoc, feature.getKey(), feature.getValue()));
			}
		}

		return mentions;
	}

	private Node buildSlotMention(String slotMentionId, org.w3c.dom.Document xdoc, Object key, Object value) {
		// stringSlotMention with id
		Element slotMention = xdoc.createElement("stringSlotMention");
		slotMention.setAttribute("id", slotMentionId);

		// mentionSlot with id set to the feature name
		Element mentionSlot = xdoc.createElement("mentionSlot");
		mentionSlot.setAttribute("id", key.toString());
		slotMention.appendChild(mentionSlot);

		// Elements of a list value must be non-null, because toString() is called on each; a null
		// value is written empty.
		if (value instanceof Collection) { // Values can be lists of strings -> add each as its own stringSlotMentionValue
			for (Object v : (Collection) value) {
				Element stringSlotMentionValue = xdoc.createElement("stringSlotMentionValue");
				stringSlotMentionValue.setAttribute("value", v.toString());
				slotMention.appendChild(stringSlotMentionValue);
			}
		} else {
			Element stringSlotMentionValue = xdoc.createElement("stringSlotMentionValue");
			stringSlotMentionValue.setAttribute("value", Objects.toString(value, ""));
			slotMention.appendChild(stringSlotMentionValue);
		}

		return slotMention;
	}

	private Object mentionIdLock = new Object();

	private String getMentionId() {
		// Increment and read happen under one lock, so ids are unique within this instance.
		synchronized (mentionIdLock) {
			return "v3nlp-dict_Instance_" + (++mentionId);
		}
	}

	/**
	 * Stores Knowtator start/end offsets
	 */
	public class Offsets implements Comparable<Offsets> {
		long start;
		long end;

		@Override
		public int hashCode() {
			int hc = 17;
			hc = 31 * hc + (int) (start ^ (start >>> 32));
			hc = 31 * hc + (int) (end ^ (end >>> 32));
			return hc;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof Offsets))
				return false;

			Offsets o = (Offsets) obj;
			return (start == o.start && end == o.end);
		}

		/**
		 * Orders by start, then by end.
		 */
		@Override
		public int compareTo(Offsets o) {
			if (equals(o))
				return 0;
			else if (start != o.start)
				return (int) (start - o.start);
			else
				return (int) (end - o.end);
		}
	}

	private Node buildAnnotation(Annotation a, DocumentContent docContent, org.w3c.dom.Document xdoc, String mentionId)
			throws DOMException, InvalidOffsetException {
		Offsets knowtatorOffsets = getKnowtatorOffsets(a, docContent);

		Element annotation = xdoc.createElement("annotation");
		Element mention = xdoc.createElement("mention");
		mention.setAttribute("id", mentionId);
		Element span = xdoc.createElement("span");
		span.setAttribute("start", String.valueOf(knowtatorOffsets.start));
		span.setAttribute("end", String.valueOf(knowtatorOffsets.end));
		Element spannedText = xdoc.createElement("spannedText");
		spannedText.setTextContent(docContent.getContent(a.getStartNode().getOffset(), a.getEndNode().getOffset()).toString());
		Element creationDate = xdoc.createElement("creationDate");
		// The pattern gives day name, month name, day, 12-hour time, time zone and year. It uses
		// the default locale.
		dateFormat = new SimpleDateFormat("EEE MMM dd hh:mm:ss z yyyy");
		creationDate.setTextContent(dateFormat.format(new Date()));

		annotation.appendChild(mention);
		annotation.appendChild(span);
		annotation.appendChild(spannedText);
		annotation.appendChild(creationDate);

		return annotation;
	}

	/**
	 * Adjusts annotation's offsets by 1 for every CRLF found before the start
	 * and end point.
	 * 
	 * @param a
	 *            The annotation
	 * @param docContent
	 *            The associated document
	 * @return The annotation's KnowtatorOffsets
	 * @throws InvalidOffsetException
	 */
	private Offsets getKnowtatorOffsets(Annotation a, DocumentContent docContent) throws InvalidOffsetException {
		Offsets knowtatorOffsets = new Offsets();

		String precedingContent = docContent.getContent(0L, a.getStartNode().getOffset()).toString();
		int crlfcount = countOccurrences("\r\n", precedingContent);
		// Every CRLF before the start counts as one character, not two. For "a\r\nbc" with "bc" at
		// 3-5, one CRLF precedes it, giving start 2.
		knowtatorOffsets.start = a.getStartNode().getOffset() - crlfcount;

		String spannedContent = docContent.getContent(a.getStartNode().getOffset(), a.getEndNode().getOffset())
				.toString();
		// CRLFs inside the span are added on top of the preceding ones for the end. In the same
		// example the end becomes 5 - 1 = 4.
		crlfcount += countOccurrences("\r\n", spannedContent);
		knowtatorOffsets.end = a.getEndNode().getOffset() - crlfcount;

		return knowtatorOffsets;
	}

	private int countOccurrences(String findStr, String inStr) {
		int lastFoundIdx = 0;
		int foundCount = 0;
		// indexOf returns -1 when nothing is left, and -1 + 1 = 0 ends the loop. Each search
		// resumes one past the last match, so "x\r\ny\r\n" counts 2 and an empty string counts 0.
		while ((lastFoundIdx = inStr.indexOf(findStr, lastFoundIdx) + 1) > 0) {
			foundCount++;
		}

		return foundCount;
	}

	@Override
	public void cleanup() {
		super.cleanup();
	}

}
