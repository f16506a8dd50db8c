package mellalix.util.config;

import mellalix.util.MellaLixException;

/** Thrown when a configuration cannot be read: the file is unreadable or not
 * well-formed XML, a type name is unknown, or a value does not parse as its type.
 */
public class ConfigException extends MellaLixException {

	/**
	 * Kept constant so serialized instances stay readable across builds as long as the fields stay
	 * the same.
	 */
	private static final long serialVersionUID = 1L;

	public ConfigException(String message) {
		super(message);
	}

	public ConfigException(String message, Throwable cause) {
		super(message, cause);
	}

}
