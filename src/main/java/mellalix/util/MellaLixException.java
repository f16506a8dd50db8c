package mellalix.util;

/** Base class for exceptions thrown by MellaLix tools. 
 */
public class MellaLixException extends Exception {

  /**
	 * Key for serialization.
	 */
	private static final long serialVersionUID = -2045937834160988237L;

	/**
	 * A checked exception: methods that throw it must declare it, and callers must catch or
	 * rethrow it.
	 */
	public MellaLixException() {
        super();
    }

    public MellaLixException(String message) {
        super(message);
    }

    public MellaLixException(String message, Throwable cause) {
        super(message, cause);
    }

    public MellaLixException(Throwable cause) {
        super(cause);
    }

}
