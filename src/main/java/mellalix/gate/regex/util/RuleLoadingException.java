package mellalix.gate.regex.util;

/**
 * Checked exception thrown when a rules XML cannot be read or is not well-formed XML.
 */
public class RuleLoadingException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The cause is the parser, I/O or configuration exception.
	 */
	public RuleLoadingException(String message, Throwable cause) {
		super(message, cause);
	}

}
