package mellalix.scheduler.to;

/**
 * A client's session: the client ID and the timestamp the session was made at.
 */
public class Session {
	private String clientId;
	/**
	 * Kept as a String, in whatever form the creator passes.
	 */
	private String timestamp;

	public Session(String clientId, String timestamp) {
		this.clientId = clientId;
		this.timestamp = timestamp;
	}

	public String getClientId() {
		return clientId;
	}

	public String getTimestamp() {
		return timestamp;
	}
}
