package mellalix.util;

/** Thrown when a text does not parse as a selector expression.
 */
public class InvalidExpressionException extends MellaLixException {

	private static final long serialVersionUID = 1L;

	public InvalidExpressionException(String message) {
		super(message);
	}

	public InvalidExpressionException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidExpressionException(Throwable cause) {
		super(cause);
	}

}
