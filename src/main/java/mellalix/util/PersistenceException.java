package mellalix.util;

/** Thrown when reading or writing stored data fails.
 */
public class PersistenceException extends MellaLixException {

	/**
	 * Kept constant so serialized instances stay readable across builds as long as the fields stay
	 * the same.
	 */
	private static final long serialVersionUID = 1L;

	public PersistenceException(String message) {
		super(message);
	}

	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}

	public PersistenceException(Throwable cause) {
		super(cause);
	}

}
