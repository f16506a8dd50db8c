package mellalix.scheduler;

import mellalix.database.ConnectionFactory;
import mellalix.scheduler.to.Session;
import mellalix.util.Context;
import mellalix.util.InitializationException;
import mellalix.util.PersistenceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Class entitled to generate unique sessions for each of the clients requesting data from the Scheduler.
 * Each time a client asks for a session it gets one generated and stored in the DB table.
 */
public class SessionDAO {
	///////////////////////////////////////////////////////
	// Constants
	///////////////////////////////////////////////////////
	
	/**Property defining the name of the session table (as returned from the DB) */
	public static final String SESSION_DB_TABLE = "session.db.table";
	/**Property defining the ID of the DB connection */
	public static final String SESSION_CONNECTION_ID = "session.connection.id";
		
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
	 * Constructs the SessionDAO instance 
	 * <ul>
	 * <li>clears the settings</li>
	 * <li>marks as not yet initialized</li>
	 * </ul>
	 */
	public SessionDAO(){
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
			this.table = null;
			this.connID = null;
		}else{
			this.table = properties.getProperty(SESSION_DB_TABLE);
			this.connID = properties.getProperty(SESSION_CONNECTION_ID);
		}
		setInitialized(false);
	}

	/**
	 * Initializes the DAO with the parameters supplied previously.
	 * It also creates the table, if not existing.
	 * @throws InitializationException in case mandatory parameters do not have values specified or the table cannot be created
	 */
	public synchronized void initialize() throws InitializationException{	
		// Blank or whitespace-only values count as missing, and both problems are reported in one
		// exception.
		StringBuilder errors = new StringBuilder();
		if(connID == null || connID.trim().length() == 0) errors.append("Session database connection ID is not specified. ");
		if(table == null || table.trim().length() == 0) errors.append("Session database table name is not specified. ");
		// Validation happens before table creation so no DDL is attempted with an empty table name
		// or connection ID.
		if(errors.length() > 0) throw new InitializationException(errors.toString());

		//create the table in DB, if not already existing
		initTable();
		
		// Initialized is set only after the table exists; if creation fails the DAO stays
		// uninitialized and the next call tries again.
		setInitialized(true);
	}

	/**
	 * Returns an indicator whether the DAO is initialized and ready for use. 
	 * @return TRUE if the DAO is ready for use, FALSE otherwise
	 */
	public synchronized boolean isInitialized(){
		return initialized;
	}

	/**
	 * Resets the internal state of the class to non-initialized one.
	 */
	public synchronized void reset(){
		this.setProperties(null);
		setInitialized(false);
	}	

	/**
	 * Returns the unique session (the one that did not exist before) belonging to the client 
	 * having the ID of the client ID provided, associated with the time stamp of the request.
	 * 
	 * @param clientID a unique identifier of the requesting client 
	 * @return the generated session instance
	 * @throws InitializationException if data access parameters are not yet specified or DB is not accessible
	 * @throws PersistenceException in case the DB operation has failed
	 */
	public synchronized Session getSession(String clientID) throws InitializationException, PersistenceException {
		Session session = null;
		if(clientID == null) throw new PersistenceException("Client ID is not specified, unable to generate session.");

        if(!isInitialized()) initialize(); //trigger initialization if needed
        
        // date format to be used while generating the session timestamp
        DateFormat df = new SimpleDateFormat( "yyyyMMddHHmmss" );

        Connection conn = getConnection(connID);
        PreparedStatement stmt = null;
        try{
        	conn.setAutoCommit(false);
        	// INSERT IGNORE reports zero affected rows instead of an error when the client and
        	// timestamp pair already exists in the primary key.
        	stmt = conn.prepareStatement(
					"INSERT IGNORE INTO " + table + " " +
					"(client_id, session_timestamp) " +
					"VALUES (?,?)");
        	int counter;
        	String timestamp;
        	// retry until an insert succeeds, i.e. the timestamp is not yet used by this client
        	do{
        		timestamp = df.format(new Date());
        		stmt.setString(1, clientID);
   				stmt.setString(2, timestamp);
    			counter = stmt.executeUpdate();
        	}while(counter <= 0);        	
        	// The session is built only after a row was actually inserted, so the returned
        	// timestamp is always unique for this client.
        	session = new Session(clientID, timestamp);
        	conn.commit();
        	conn.setAutoCommit(true);
        }catch(SQLException e){
        	String message = "Database error occured while generating session for client '" + clientID + "': " + e.getMessage();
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
	        	if(stmt != null) stmt.close();
        	}catch(SQLException e){
        		Logger.getLogger(getClass().getName()).warning("Unable to release the resources: " + e.getMessage());
        	}
        }
        return session;
	}

	///////////////////////////////////////////////////////
	// Private methods
	///////////////////////////////////////////////////////
	

    /**
     * Creates the session table in DB (if not already existing)
     * @throws InitializationException in case the DB is inaccessible
     */
    private void initTable() throws InitializationException{
        Connection conn = getConnection(connID);
        PreparedStatement stmt = null;
        try{
        	// The composite primary key on client ID and timestamp is what makes the duplicate
        	// check in getSession work; client IDs longer than 30 characters will not fit the
        	// column.
        	stmt = conn.prepareStatement(

        			"CREATE TABLE IF NOT EXISTS " + table + " ( " +
        			"client_id VARCHAR(30) NOT NULL DEFAULT '', " +
        			"session_timestamp CHAR(14) NOT NULL DEFAULT '', " +
        			"PRIMARY KEY (client_id, session_timestamp) " +
        			") ENGINE=InnoDB DEFAULT CHARSET=latin1");
        	stmt.executeUpdate();
        }catch(SQLException e){
        	String message = "Database error occured while initializing the session table : " + e.getMessage();
        	Logger.getLogger(getClass().getName()).severe(message);
    		// Table creation failure is reported as an initialization error, which keeps the DAO
    		// uninitialized.
    		throw new InitializationException(message);
        } finally {
        	try{
	        	if(stmt != null) stmt.close();
        	}catch(SQLException e){
        		Logger.getLogger(getClass().getName()).warning("Unable to release the resources: " + e.getMessage());
        	}
        }
    }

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
		ConnectionFactory factory = (ConnectionFactory) Context.getInstance().get("CONN_FACTORY_KEY");
		if(factory == null) throw new InitializationException("Unable to acquire database connection: connection factory is not available. ");
		Connection c = factory.getConnection(id);
		if(c == null) throw new InitializationException("Unable to acquire database connection '" + id + "'.");
		return c;
	}
}
