package mellalix.scheduler.to;

import java.util.Date;

/**
 * A row of the scheduler task table: the report to process, the client it is assigned to, its
 * state, the time of its last update and a message.
 */
public class Task {
	private int reportId;
	private String clientId;
	private TaskState state;
	/**
	 * The Date is kept and returned without copying, so changing it through either side changes
	 * the task.
	 */
	private Date updated;
	private String message;

	public Task(int reportId, String clientId, TaskState state, Date updated, String message) {
		this.reportId = reportId;
		this.clientId = clientId;
		this.state = state;
		this.updated = updated;
		this.message = message;
	}

	public int getReportId() {
		return reportId;
	}

	public String getClientId() {
		return clientId;
	}

	public TaskState getState() {
		return state;
	}

	public Date getUpdated() {
		return updated;
	}

	public String getMessage() {
		return message;
	}
}
