package mellalix.util.selector;

import java.util.regex.Pattern;

/**
 * The one concrete expression, <code>field=regex</code>: selects a section whose id, name or
 * categories matches the regular expression as a whole, ignoring case. A missing value never
 * matches.
 */
public class FieldExpression extends AbstractExpression {

	static final String ID = "id";
	static final String NAME = "name";
	static final String CATEGORIES = "categories";

	private final String field;
	private final Pattern pattern;

	FieldExpression(String field, Pattern pattern) {
		this.field = field;
		this.pattern = pattern;
	}

	@Override
	public boolean matches(int id, String name, String categories) {
		String value;
		// Any field other than id or name reads categories. SectionFilterFactory only creates the
		// three names.
		if( field.equals(ID) )
			value = String.valueOf(id);
		else if( field.equals(NAME) )
			value = name;
		else
			value = categories;
		// The whole value must match, so name=HIST does not select HISTORY, but name=HIST.* does.
		return value != null && pattern.matcher(value).matches();
	}
}
