package gov.va.vinci.nlp.dict.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Reads a pattern file: one regular expression a line, blank lines skipped.
 */
public class PatternFileParser {

	/**
	 * Returns one Pattern that matches any of the file's non-blank lines, each taken as written
	 * and grouped as an alternative. The reader is read to its end and closed.
	 */
	public static Pattern parse(Reader reader) throws IOException {
		List<String> alternatives = new ArrayList<String>();
		BufferedReader br = new BufferedReader(reader);
		String line = null;
		while ((line = br.readLine()) != null) {
			if (line.trim().length() > 0) {
				// The group keeps a line's own '|' inside it: "a|b" and "c" give (?:a|b)|(?:c).
				alternatives.add("(?:" + line + ")");
			}
		}
		br.close();
		// With no non-blank lines the pattern is empty and matches the empty string everywhere.
		return Pattern.compile(String.join("|", alternatives));
	}
}
