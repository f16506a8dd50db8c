/*
 * Checked exception type with no extra state, offering the four usual Exception constructors for
 * message and cause combinations.
 */
package mellalix.gate.regex.util;

public class ConceptFinderException extends Exception {

	private static final long serialVersionUID = 247474306043046793L;

	public ConceptFinderException() {
		super();
	}

	public ConceptFinderException(String message) {
		super(message);
	}

	public ConceptFinderException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConceptFinderException(Throwable cause) {
		super(cause);
	}

}
