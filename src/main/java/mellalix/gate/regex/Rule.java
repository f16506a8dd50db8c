package mellalix.gate.regex;

import mellalix.gate.regex.util.RuleValidationException;

import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * One concept rule of the ConceptFinder: a compiled pattern, the number of the capture group that
 * spans the concept, the concept's name and type, and named features copied onto each concept.
 */
public class Rule {

	private final String name;
	private final String type;
	private final Pattern compiledPattern;
	private final int captGroupNum;
	private final Map<String, String> features;

	/**
	 * Checks the rule as it is built: a name and a pattern are required, the pattern must compile
	 * and hold the capture group (0 is the whole match).
	 */
	public Rule(String name, String type, String pattern, int captGroupNum, Map<String, String> features)
			throws RuleValidationException {
		// Only the name and the pattern are required; type may be null or empty.
		if( name == null || name.length() == 0 )
			throw new RuleValidationException("A rule has no name.");
		if( pattern == null || pattern.length() == 0 )
			throw new RuleValidationException("Rule '" + name + "' has no pattern.");
		try {
			compiledPattern = Pattern.compile(pattern);
		} catch (PatternSyntaxException e) {
			throw new RuleValidationException("The pattern of rule '" + name + "' does not compile: "
					+ e.getMessage(), e);
		}
		// groupCount of an empty matcher is the pattern's group count: "(a)(b)" allows 0, 1 and 2.
		if( captGroupNum < 0 || captGroupNum > compiledPattern.matcher("").groupCount() )
			throw new RuleValidationException("The pattern of rule '" + name + "' has no capture group "
					+ captGroupNum + ".");
		this.name = name;
		this.type = type;
		this.captGroupNum = captGroupNum;
		// The map is kept, not copied, so later changes to it show through.
		this.features = features;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public Pattern getCompiledPattern() {
		return compiledPattern;
	}

	public int getCaptGroupNum() {
		return captGroupNum;
	}

	public Collection<String> getFeatureNames() {
		return features.keySet();
	}

	public String getFeatureValue(String featureName) {
		return features.get(featureName);
	}
}
