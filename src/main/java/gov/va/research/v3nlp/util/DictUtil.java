package gov.va.research.v3nlp.util;

import gate.Annotation;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Line and word positions of text, as the i2b2 format counts them: lines from 1, words
 * (whitespace-separated) from 0 within their line.
 */
public class DictUtil {

	/**
	 * Maps each word's {start, end} character offsets to its {line, word}. \r\n, \n and \r each
	 * end a line. The keys are arrays, so look words up with getLineWordOffsets(Annotation, Map).
	 */
	public static Map<Integer[], Integer[]> getLineWordOffsets(Reader reader) throws IOException {
		// Insertion order is text order. The keys are compared by identity, so get() with a new
		// array finds nothing.
		Map<Integer[], Integer[]> lwoMap = new LinkedHashMap<Integer[], Integer[]>();
		int line = 1;
		int word = 0;
		int wordStart = -1;
		int offset = 0;
		int prev = -1;
		int c;
		while ((c = reader.read()) != -1) {
			if (Character.isWhitespace(c)) {
				if (wordStart >= 0) {
					// End offsets are exclusive: "cat dog" gives {0,3}->{1,0} and {4,7}->{1,1}.
					lwoMap.put(new Integer[] { wordStart, offset }, new Integer[] { line, word++ });
					wordStart = -1;
				}
				// The \n of a \r\n does not start another line.
				if (c == '\r' || (c == '\n' && prev != '\r')) {
					line++;
					word = 0;
				}
			} else if (wordStart < 0) {
				wordStart = offset;
			}
			prev = c;
			// Offsets count chars as read, so a surrogate pair takes two.
			offset++;
		}
		if (wordStart >= 0) {
			// The last word has no whitespace after it.
			lwoMap.put(new Integer[] { wordStart, offset }, new Integer[] { line, word });
		}
		return lwoMap;
	}

	/**
	 * Returns {{line, word} of the word holding the annotation's start}, {line, word} of the word
	 * holding its last character}}, from a map made by getLineWordOffsets(Reader). An end that
	 * lies in no word is null.
	 */
	public static Integer[][] getLineWordOffsets(Annotation a, Map<Integer[], Integer[]> lwoMap) {
		long start = a.getStartNode().getOffset();
		// An annotation at 4..7 looks up offsets 4 and 6. A zero-length annotation has its last
		// before its start.
		long last = a.getEndNode().getOffset() - 1;
		Integer[][] lwo = new Integer[2][];
		for (Map.Entry<Integer[], Integer[]> e : lwoMap.entrySet()) {
			if (e.getKey()[0] <= start && start < e.getKey()[1]) {
				lwo[0] = e.getValue();
			}
			if (e.getKey()[0] <= last && last < e.getKey()[1]) {
				lwo[1] = e.getValue();
			}
		}
		return lwo;
	}
}
