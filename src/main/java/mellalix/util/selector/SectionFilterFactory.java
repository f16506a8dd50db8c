/*
 * Turns section filter text into a list of FieldExpression objects, one for each non-blank line,
 * and read fetches that text from a URL as UTF-8 before passing it to convert. The first bad line
 * stops the whole parse with an InvalidExpressionException, so a caller gets either every
 * expression or none.
 */
package mellalix.util.selector;

import mellalix.util.InvalidExpressionException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Reads a section filter: one <code>field=regex</code> expression a line (field is id, name or
 * categories), kept in the order given, most important first. Blank lines are skipped.
 */
public class SectionFilterFactory {

	public static List<AbstractExpression> convert(String text) throws InvalidExpressionException {
		List<AbstractExpression> output = new ArrayList<AbstractExpression>();
		// Lines may end in CRLF, CR or LF; any empty pieces the split leaves are dropped by the
		// blank check.
		for( String line : text.split("\r\n|\r|\n") ) {
			if( line.trim().length() == 0 ) continue;
			int eq = line.indexOf('=');
			// A line with no '=' gets an empty field, which the check below rejects. The field is
			// trimmed and compared case-sensitively, so "name = VITALS" gives field name, but
			// "Name=VITALS" is rejected.
			String field = eq < 0 ? "" : line.substring(0, eq).trim();
			if( !field.equals(FieldExpression.ID) && !field.equals(FieldExpression.NAME)
					&& !field.equals(FieldExpression.CATEGORIES) )
				throw new InvalidExpressionException("Not a section filter expression (id=, name= or "
						+ "categories= followed by a regular expression): " + line);
			try {
				// Only the first '=' splits the line, so "name=a=b" compiles the trimmed pattern
				// "a=b", case-insensitively.
				output.add(new FieldExpression(field,
						Pattern.compile(line.substring(eq + 1).trim(), Pattern.CASE_INSENSITIVE)));
			} catch (PatternSyntaxException e) {
				throw new InvalidExpressionException("The regular expression of section filter line '"
						+ line + "' does not compile: " + e.getMessage(), e);
			}
		}
		return output;
	}

	public static List<AbstractExpression> read(URL url) throws InvalidExpressionException {
		try (InputStream in = url.openStream()) {
			// The whole stream is decoded at once, and an I/O failure is reported as an
			// InvalidExpressionException, as a bad line is.
			return convert(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new InvalidExpressionException("Cannot read the section filter " + url + ": " + e.getMessage(), e);
		}
	}
}
