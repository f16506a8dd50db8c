package mellalix.gate.regex.util;

/**
 * Checked exception thrown when a rule lacks a name or pattern, its pattern does not compile, or
 * its capture group is not in the pattern.
 */
public class RuleValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	public RuleValidationException(String message) {
		super(message);
	}

	/**
	 * The cause is the PatternSyntaxException or NumberFormatException that made the rule invalid.
	 */
	public RuleValidationException(String message, Throwable cause) {
		super(message, cause);
	}

}
