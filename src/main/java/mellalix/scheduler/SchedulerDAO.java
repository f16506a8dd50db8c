package mellalix.scheduler;

import mellalix.database.ConnectionFactory;
import mellalix.scheduler.to.Task;
import mellalix.scheduler.to.TaskState;
import mellalix.util.Context;
import mellalix.util.InitializationException;
import mellalix.util.PersistenceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * DAO to access the Scheduler tasks table in the database.
 */
public class SchedulerDAO {
	
	///////////////////////////////////////////////////////
	// Constants
	///////////////////////////////////////////////////////
	
	private static final String ID_FIELD = "id";
	/**Property defining the name of the table containing all the tasks to be processed (as returned from the DB) */
	public static final String SCHEDULER_DB_TABLE = "scheduler.db.table";
	/**Property defining the ID of the DB connection */
	public static final String SCHEDULER_CONNECTION_ID = "scheduler.connection.id";
		
	///////////////////////////////////////////////////////
	// Instance variables
	///////////////////////////////////////////////////////
	
	private String table;
	private String connID;
	private boolean initialized;
	
	///////////////////////////////////////////////////////
	// Constructors
	///////////////////////////////////////////////////////
	
	/**
	 * Constructs the SchedulerDAO instance 
	 * <ul>
	 * <li>clears the settings</li>
	 * <li>marks as not yet initialized</li>
	 * </ul>
	 */
	public SchedulerDAO(){
		reset();
	}

	///////////////////////////////////////////////////////
	// Public methods
	///////////////////////////////////////////////////////

	/**
	 * Assigns the specified properties to the DAO
	 * @param properties a Properties instance containing the required context parameters 
	 * (set to NULL in order to clear the settings)
	 */
	public synchronized void setProperties(Properties properties){
		if(properties == null){
			table = null;
			connID = null;
		}else{	
			table = properties.getProperty(SCHEDULER_DB_TABLE);
			connID = properties.getProperty(SCHEDULER_CONNECTION_ID);
		}
		// Any property change invalidates a previous successful initialization, so the next data
		// call validates the new values again.
		setInitialized(false);
	}

	/**
	 * Initializes the DAO with the parameters supplied previously
	 * and marks the object as ready for use upon success.
	 * @throws InitializationException in case mandatory properties are missing
	 */
	public synchronized void initialize() throws InitializationException{	
		StringBuilder errors = new StringBuilder();
		// Blank or whitespace-only values count as missing; both errors are collected so one
		// exception reports all gaps.
		if(connID == null || connID.trim().length() == 0) errors.append("Database connection ID is not specified. ");
		if(table == null || table.trim().length() == 0) errors.append("Database table name is not specified. ");

		if(errors.length() > 0) throw new InitializationException(errors.toString());		
		setInitialized(true);
	}

	/**
	 * Returns an indicator whether the DAO is initialized and ready for use. 
	 * @return TRUE if the Scheduler is ready for use, FALSE otherwise
	 */
	public synchronized boolean isInitialized(){
		return initialized;
	}

	/**
	 * Resets the internal state of the class to non-initialized one.
	 */
	public synchronized void reset(){
		setProperties(null);
		setInitialized(false);
	}	

	/**
	 * Assigns to the client the tasks (up to the specified number) currently not yet assigned to any client.
	 *  
	 * @param clientId a unique identifier of the requesting client 
	 * @param limit maximum number of tasks to return
	 * @return a list of Task items representing the tasks that just have been assigned to the client
	 * @throws InitializationException if data access parameters are not yet specified or DB is not accessible
	 * @throws PersistenceException in case the DB operation has failed
	 */
	public synchronized List<Task> assignTasks(String clientId, int limit) throws InitializationException, PersistenceException{
		List<Task> output = new ArrayList<Task>();
		if(clientId == null) throw new PersistenceException("Client ID is not specified!");
		// A zero or negative limit returns an empty list before any initialization or connection
		// is attempted, so it never fails on missing settings.
		if(limit <= 0) return output;
		Task task = null;

        if(!isInitialized()) initialize(); //trigger initialization if needed

        Connection conn = getConnection(connID);
        ResultSet rs = null;
        PreparedStatement getNextIdStmt = null;
        PreparedStatement setAssignedStmt = null;
        try{
        	// The table name and limit are concatenated, not bound, because they are identifiers
        	// and SQL keywords; only values in the UPDATE are parameters. FOR UPDATE locks the
        	// selected rows until commit, so another client running the same query cannot pick the
        	// same unassigned tasks.
        	getNextIdStmt = conn.prepareStatement(
        			"SELECT " + ID_FIELD + " FROM " + table + " " +
        			"WHERE status = '" + TaskState.UNASSIGNED.getCode() + "' " +
        			"LIMIT " + limit + " FOR UPDATE");
        	setAssignedStmt = conn.prepareStatement(
    				"UPDATE " + table + " " +
    				"SET status = ?, " +
    				"assigned_to = ?, " +
    				"last_updated = NULL, " +
    				"message = NULL " +
    				"WHERE " + ID_FIELD +" = ?");
        	// Autocommit must be off before the SELECT runs, otherwise the FOR UPDATE locks would
        	// be released right after the query and the batch update would no longer be protected.
        	conn.setAutoCommit(false);
        	rs = getNextIdStmt.executeQuery();
        	// Each row is both queued for update and added to the result, so the returned list
        	// matches exactly the rows written by the batch; with no unassigned rows the batch is
        	// empty and an empty list is returned.
        	while(rs.next()){				
        		Integer reportId = rs.getInt(ID_FIELD);
        		task = new Task(reportId.intValue(), clientId, TaskState.ASSIGNED, null, null);        	
        		//mark as assigned
        		setAssignedStmt.setString(1, task.getState().getCode());
        		setAssignedStmt.setString(2, clientId);
        		setAssignedStmt.setInt(3, reportId);
        		setAssignedStmt.addBatch();
        		output.add(task);
        	}
        	setAssignedStmt.executeBatch();
        	// Autocommit is restored only after commit; the catch block restores it after rollback
        	// too, so the connection is never left in manual mode after a handled SQL error.
        	conn.commit();
        	conn.setAutoCommit(true);
        }catch(SQLException e){
        	String message = "Database error occured while assigning task to client: " + e.getMessage();
        	Logger.getLogger(getClass().getName()).severe(message);
        	//try to roll back the current transaction
        	try{
        		Logger.getLogger(getClass().getName()).info("Attempting to rollback the transaction...");
        		conn.rollback();
        		conn.setAutoCommit(true);
        		Logger.getLogger(getClass().getName()).info("Successfully rolled back the transaction!");
        	}catch(SQLException e1){
        		String message1 = "Error: transaction rollback failed! The database may have been left in inconsistent state...";
        		Logger.getLogger(getClass().getName()).info(message1);
        		// When rollback also fails, both messages are combined so the caller sees the
        		// original error together with the possibly inconsistent state.
        		throw new PersistenceException(message + " " + message1);
        	}        		
        	throw new PersistenceException(message);
        }finally{
        	// Closing happens in order result set, select, update; if one close throws, the
        	// remaining statements are not closed, and the failure is only logged, not rethrown.
        	try{
	        	if(rs != null) rs.close();
	        	if(getNextIdStmt != null) getNextIdStmt.close();
	        	if(setAssignedStmt != null) setAssignedStmt.close();
        	}catch(SQLException e){
        		Logger.getLogger(getClass().getName()).warning("Unable to release the resources: " + e.getMessage());
        	}
        }
        return output;
	}

	/**
	 * Updates the status of multiple tasks by the list supplied as the argument.
	 * 
	 * @param tasks a list of Task instances representing the tasks that need to be updated (new updates should be already populated in the Task objects)
	 * @throws InitializationException if data access parameters are not yet specified or DB is not accessible
	 * @throws PersistenceException in case the DB operation has failed
	 */
	public synchronized void updateTasks(List<Task> tasks) throws InitializationException, PersistenceException{
		// Initialization runs before the empty-list check, so missing settings are reported even
		// when there is nothing to update.
		if(!isInitialized()) initialize(); //trigger initialization if needed
		if(tasks == null || tasks.isEmpty()) return;
        Connection conn = getConnection(connID);
        PreparedStatement setStatusStmt = null;

        try{
        	// All columns are overwritten from the Task objects, so a null client ID or message in
        	// a Task clears that column in the table.
        	setStatusStmt = conn.prepareStatement(
        			"UPDATE " + table + " " +
        			"SET status = ?, " +
        			"assigned_to = ?, " +
        			"last_updated = ?, " +
        			"message = ? " +
        			"WHERE " + ID_FIELD +" = ?");        	
        	conn.setAutoCommit(false);
        	
        	for(Task task : tasks){ 		
        		//set new status
        		setStatusStmt.setString(1, task.getState().getCode());
        		setStatusStmt.setString(2, task.getClientId());
        		// A null update time is written as SQL NULL; otherwise the date's milliseconds are
        		// copied into a Timestamp.
        		if(task.getUpdated() != null){
        			setStatusStmt.setTimestamp(3, new Timestamp(task.getUpdated().getTime()));
        		}else{
        			setStatusStmt.setTimestamp(3, null);
        		}
        		setStatusStmt.setString(4, task.getMessage());
        		setStatusStmt.setInt(5, task.getReportId());        		
        		setStatusStmt.addBatch();
        	}
        	// The whole list is applied in one transaction: either every task is updated or, after
        	// rollback, none is.
        	setStatusStmt.executeBatch();
        	conn.commit();
        	conn.setAutoCommit(true);
        }catch(SQLException e){
        	String message = "Database error occured while updating task's status: " + e.getMessage();
        	Logger.getLogger(getClass().getName()).severe(message);
        	//try to roll back the current transaction
        	try{
        		Logger.getLogger(getClass().getName()).info("Attempting to rollback the transaction...");
        		conn.rollback();
        		conn.setAutoCommit(true);
        		Logger.getLogger(getClass().getName()).info("Successfully rolled back the transaction!");
        	}catch(SQLException e1){
        		String message1 = "Error: transaction rollback failed! The database may have been left in inconsistent state...";
        		Logger.getLogger(getClass().getName()).info(message1);
        		throw new PersistenceException(message + " " + message1);
        	}        		
        	throw new PersistenceException(message);
        }finally{
        	try{
	        	if(setStatusStmt != null) setStatusStmt.close();
        	}catch(SQLException e){
        		Logger.getLogger(getClass().getName()).warning("Unable to release the resources: " + e.getMessage());
        	}
        }        
	}

	///////////////////////////////////////////////////////
	// Private methods
	///////////////////////////////////////////////////////
	
    /**
     * Sets the new value of the initialized property 
     * @param init the new value
     */
    private void setInitialized(boolean init){
    	this.initialized = init;
    }

	/**
	 * Acquires a DB connection by its id.
	 * @param id an identifier of the connection.
	 * @return a db connection
	 * @throws InitializationException in case the ID or the connection factory is missing or no connection instance is returned
	 */
	private Connection getConnection(String id) throws InitializationException{
		if(id == null) throw new InitializationException("Unable to acquire database connection: the connection ID is not specified. ");
		// The factory is looked up on every call, so a factory placed in the context later is
		// picked up without resetting the DAO.
		ConnectionFactory factory = (ConnectionFactory) Context.getInstance().get("CONN_FACTORY_KEY");
		if(factory == null) throw new InitializationException("Unable to acquire database connection: connection factory is not available. ");
		Connection c = factory.getConnection(id);
		if(c == null) throw new InitializationException("Unable to acquire database connection '" + id + "'.");
		return c;
	}
}
