package mellalix.scheduler.to;

/**
 * The state of a scheduler task, stored in the task table's status column by its one-letter code.
 */
public enum TaskState {
	/**
	 * The codes are the stored status values, and each must stay distinct.
	 */
	UNASSIGNED("U"), ASSIGNED("A");

	private final String code;

	private TaskState(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
