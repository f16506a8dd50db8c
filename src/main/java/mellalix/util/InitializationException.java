package mellalix.util;

/** Thrown when a component is not configured or cannot be made ready for use.
 */
public class InitializationException extends MellaLixException {

	private static final long serialVersionUID = 1L;

	/**
	 * ReportRepositoryImpl rewraps it as IllegalStateException in getName and getDescription.
	 */
	public InitializationException(String message) {
		super(message);
	}

	public InitializationException(String message, Throwable cause) {
		super(message, cause);
	}

	public InitializationException(Throwable cause) {
		super(cause);
	}

}
