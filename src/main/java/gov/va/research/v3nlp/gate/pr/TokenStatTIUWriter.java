/*
 * Counts each document's "Token" annotations by their "string" feature and inserts one row per
 * distinct string into a configured table, with its count. init loads the driver, opens the
 * connection and prepares the insert once. execute first builds the counts in memory, then writes
 * them inside one transaction per document, committing at the end or rolling back on any
 * SQLException. The document name must parse as a long, or NumberFormatException is thrown before
 * counting starts. cleanup closes the statement, then the connection.
 */
package gov.va.research.v3nlp.gate.pr;

import gate.Annotation;
import gate.AnnotationSet;
import gate.Document;
import gate.Resource;
import gate.creole.AbstractLanguageAnalyser;
import gate.creole.ExecutionException;
import gate.creole.ResourceInstantiationException;
import gate.creole.metadata.CreoleParameter;
import gate.creole.metadata.CreoleResource;
import gate.creole.metadata.Optional;
import gate.creole.metadata.RunTime;

import gov.va.research.v3nlp.common.util.Util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Writes TokenStat data to the database.
 * Assumes that the simple name of the documents is the TIUDocumentSID.
 */
@CreoleResource(name = "v3NLP TIU Token Stat Writer", comment = "Writes token statistics to TIU Result database")
public class TokenStatTIUWriter extends AbstractLanguageAnalyser {

    private static final long serialVersionUID = -6798340397981712696L;

    private final static Logger LOG = Logger.getLogger(Util.getRuntimeClass()
            .getName());

    // //////////////////////////////////////////////////////////////////
    // Parameters
    // //////////////////////////////////////////////////////////////////
    private String inputASName;
    /**
     * Read only in init, so a change needs init or reInit to take effect. inputASName is a
     * run-time parameter read by each execute.
     */
    private String jdbcURL;
    private String jdbcDriverClassName;
    private String tableName;

    // //////////////////////////////////////////////////////////////////
    // Params Getters/Setters
    // //////////////////////////////////////////////////////////////////
    
    @RunTime
    @Optional
    @CreoleParameter(comment = "The name of the annotation set to process")
    public synchronized void setInputASName(final String name) {
	this.inputASName = name;
    }

    public synchronized String getInputASName() {
	return this.inputASName;
    }
    
    @CreoleParameter(comment = "The JDBC URL for the database")
	public void setJdbcURL(String jdbcURL) {
		this.jdbcURL = jdbcURL;
	}

	public String getJdbcURL() {
		return jdbcURL;
	}

	@CreoleParameter(comment = "The JDBC driver class name")
	public void setJdbcDriverClassName(String jdbcDriverClassName) {
		this.jdbcDriverClassName = jdbcDriverClassName;
	}

	public String getJdbcDriverClassName() {
		return jdbcDriverClassName;
	}
	
	@CreoleParameter(comment = "The name of the Concept table, including schema name if necessary")
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}


	// //////////////////////////////////////////////////////////////////////
    // State
    // //////////////////////////////////////////////////////////////////////
	private Connection conn;
	/**
	 * Created by init and reused by every execute. The synchronized lifecycle methods stop one
	 * document's binds and commit from interleaving with another of those calls on this instance.
	 */
	private PreparedStatement insertPS;


    // //////////////////////////////////////////////////////////////////////
    // Lifecycle methods
    // //////////////////////////////////////////////////////////////////////
	@Override
	public synchronized void reInit() throws ResourceInstantiationException {
		// Make sure we close the connection first
		if (conn != null) {
			try {
			    conn.close();
			}
			catch (SQLException e) {
				throw new ResourceInstantiationException(e);
			}
		}
		// init builds a new conn and insertPS from the current URL, driver and table name.
		init();
	}

	@Override
	public synchronized Resource init() throws ResourceInstantiationException {
		super.init();
		try {
			// Get the connection
			Class.forName(jdbcDriverClassName);
			conn = DriverManager.getConnection(jdbcURL);

			// PS should be reasonably generic. It is not field specific.
			String insertSQL = "INSERT INTO " + tableName
					+ " (TIUDocumentSID, token, count) VALUES (?,?,?)";
		    insertPS = conn.prepareStatement(insertSQL);
    		return this;
		}
		catch (Exception e) {
			throw new ResourceInstantiationException(e);
		}
    }

    public synchronized void execute() throws ExecutionException {
	final Document doc = getDocument();
	if (doc == null) {
	    return;
	}
	// Document is expected to have simple name of TIUDocumentSID
	long docSID = Long.parseLong(doc.getName());
	Map<String, Integer> tokenCountMap = new HashMap<String, Integer>();
	// Only "Token" annotations are read. If the set is empty, no rows are inserted and the commit
	// covers an empty transaction.
	final AnnotationSet tanns = doc.getAnnotations(inputASName).get("Token");
	try {
		for (Annotation ta : tanns) {
		    String token = (String) ta.getFeatures().get("string");
		    // Counting uses the exact "string" value, so "The" and "the" become separate rows.
		    // Tokens lacking that feature share the null key. Example: tokens the, cat, the give
		    // (the,2) and (cat,1).
		    Integer count = tokenCountMap.get(token);
		    if (count == null) {
		    	count = 1;
		    }
		    else {
		    	count++;
		    }
			tokenCountMap.put(token, count);
		} 

		// Now write the token stats to the DB
		conn.setAutoCommit(false);
		// Auto-commit, switched off just above, stays off on the shared connection. Each distinct
		// token is one row, in HashMap iteration order, which is not fixed.
		for (Map.Entry<String, Integer> tokenCount : tokenCountMap.entrySet()) {
			insertPS.setLong(1, docSID);
			insertPS.setString(2, tokenCount.getKey());
			insertPS.setInt(3, tokenCount.getValue());
			int numUpdated = insertPS.executeUpdate();
			// A row count other than 1 fails the document like an SQL error, rolling back its rows.
			if (numUpdated != 1) {
				throw new SQLException("Updated " + numUpdated
						+ " rows, expected 1");
			}
		}
		conn.commit();
	}
	catch (SQLException e) {
	    try {
	    	// Rollback discards this document's rows already inserted. A failure to roll back is
	    	// only logged, so the original SQLException is rethrown.
	    	conn.rollback();
	    } catch (SQLException e1) {
	    	LOG.severe("Rollback failed: " + e1.getMessage());
	    }
	    throw new ExecutionException(e);
	}
    }

    @Override
    public void cleanup() {
    	try {
    		// The finally block closes the connection even when closing the statement throws.
    		// super.cleanup() runs only when neither close throws.
    		insertPS.close();
    	}
    	catch (SQLException e) {
    		throw new RuntimeException(e);
    	}
    	finally {
    		try {
    			conn.close();
    		}
    		catch (SQLException e) {
    			throw new RuntimeException(e);
    		}
    	}
    	super.cleanup();
    }

}
