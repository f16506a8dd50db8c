package gov.va.research.v3nlp.gate.util;

import gate.Annotation;
import gate.AnnotationSet;

/**
 * Look-ups of annotations by their position relative to another annotation.
 */
public class AnnotationUtil {

	/**
	 * Returns the annotation of the set that ends nearest before the start of the given one (at
	 * its start or earlier), or null if there is none.
	 */
	public static Annotation getPreviousAnnotation(AnnotationSet set, Annotation a) {
		Annotation previous = null;
		long start = a.getStartNode().getOffset();
		for (Annotation candidate : set) {
			long end = candidate.getEndNode().getOffset();
			// An annotation ending exactly at the start counts. On equal ends, the first one the
			// set yields is kept. A zero-length annotation can be its own previous.
			if (end <= start && (previous == null || end > previous.getEndNode().getOffset())) {
				previous = candidate;
			}
		}
		return previous;
	}

	/**
	 * Returns the annotation of the set that starts nearest after the end of the given one (at its
	 * end or later), or null if there is none.
	 */
	public static Annotation getNextAnnotation(AnnotationSet set, Annotation a) {
		Annotation next = null;
		long end = a.getEndNode().getOffset();
		for (Annotation candidate : set) {
			long start = candidate.getStartNode().getOffset();
			// An annotation starting exactly at the end counts. On equal starts, the first one the
			// set yields is kept.
			if (start >= end && (next == null || start < next.getStartNode().getOffset())) {
				next = candidate;
			}
		}
		return next;
	}

	/**
	 * Returns the value of the PartOfSpeech annotation that spans exactly the token, or null.
	 */
	public static String getPOS(AnnotationSet set, Annotation token) {
		for (Annotation pos : getAnnotationsWithOffsets(set, "PartOfSpeech",
				token.getStartNode().getOffset(), token.getEndNode().getOffset())) {
			// If several annotations span the token, the first the set yields wins.
			return (String) pos.getFeatures().get("value");
		}
		return null;
	}

	/**
	 * Returns the annotations of the type that start and end exactly at the given offsets.
	 */
	public static AnnotationSet getAnnotationsWithOffsets(AnnotationSet set, String type,
			Long start, Long end) {
		// contained in the span and covering it: exactly the span
		return set.getContained(start, end).getCovering(type, start, end);
	}
}
