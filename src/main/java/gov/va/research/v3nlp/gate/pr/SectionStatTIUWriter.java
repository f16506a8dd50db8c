/*
 * Counts each document's "section" annotations by their "name" feature and inserts one row per
 * distinct name into a configured table, with the count and a "categories" value. init loads the
 * JDBC driver, opens the connection and prepares the insert statement once. execute reuses that
 * statement for every document and writes each document's rows in one transaction, committing at
 * the end or rolling back on any SQLException. The document name must parse as a long; otherwise
 * NumberFormatException is thrown before any database work, and every row's TIUDocumentSID comes
 * from it. cleanup closes the statement, then the connection.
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
 * Writes SectionStat data to the database.
 */
@CreoleResource(name = "v3NLP TIU Section Stat Writer", comment = "Writes section statistics to TIU Result database")
public class SectionStatTIUWriter extends AbstractLanguageAnalyser {

    private static final long serialVersionUID = -6798340397981712696L;

    private final static Logger LOG = Logger.getLogger(Util.getRuntimeClass()
            .getName());

    // //////////////////////////////////////////////////////////////////
    // Parameters
    // //////////////////////////////////////////////////////////////////
    private String inputASName;
    /**
     * The URL, driver and table name are read only in init, so a changed value takes effect after
     * init or reInit. inputASName, by contrast, is a run-time parameter read by each execute.
     */
    private String jdbcURL;
    private String jdbcDriverClassName;
    private String tableName;

    // //////////////////////////////////////////////////////////////////
    // Params Getters/Setters
    // //////////////////////////////////////////////////////////////////
    
    @Optional
    @RunTime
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
	 * conn and insertPS are built in init and used by every execute. execute, init and reInit are
	 * synchronized, so one document's binds and commit do not interleave with another of those
	 * calls on this instance.
	 */
	private PreparedStatement insertPS;


    // //////////////////////////////////////////////////////////////////////
    // Lifecycle methods
    // //////////////////////////////////////////////////////////////////////
	@Override
	public synchronized void reInit() throws ResourceInstantiationException {
		// The old connection is closed before init() opens a new one, so reInit does not keep two
		// connections open.
		// Make sure we close the connection first
		if (conn != null) {
			try {
			    conn.close();
			}
			catch (SQLException e) {
				throw new ResourceInstantiationException(e);
			}
		}
		// init replaces both conn and insertPS with new ones built from the current URL, driver
		// and table name.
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
					+ " (TIUDocumentSID, section, categories, count) VALUES (?,?,?,?)";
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
	Map<String, Integer>  sectionCountMap = new HashMap<String, Integer>();
	Map<String, String>  sectionCategoriesMap = new HashMap<String, String>();
	// Only annotations of type "section" are read. If the set is empty, no rows are inserted and
	// the commit below covers an empty transaction.
	final AnnotationSet sanns = doc.getAnnotations(inputASName).get("section");
	try {
		for (Annotation sa : sanns) {
		    String  name = (String) sa.getFeatures().get("name");
		    // Sections with no "name" feature all count under the null key, which HashMap allows,
		    // and their row has a null section column. Example: sections named HPI, PLAN, HPI give
		    // HPI→2 and PLAN→1, so two rows are inserted.
		    Integer count = sectionCountMap.get(name);
		    if (count == null) {
		    	count = 1;
		    }
		    else {
		    	count++;
		    }
		    // Possibly overwrite the categories with a different value
		    String categories = (String) sa.getFeatures().get("categories");
		    // For a repeated name, the categories of whichever annotation the loop reaches last
		    // are the ones written.
		    sectionCategoriesMap.put(name, categories);
			sectionCountMap.put(name, count);
		} 

		// Now write the section stats to the DB
		conn.setAutoCommit(false);
		// Auto-commit, switched off just above, stays off on the shared connection, so every
		// document's inserts depend on the commit or rollback here. Row order follows HashMap
		// iteration and is not fixed.
		for (Map.Entry<String, Integer> sectionCountEntry : sectionCountMap.entrySet()) {
			String sectionName = sectionCountEntry.getKey();
			String sectionCategories = sectionCategoriesMap.get(sectionName);
			int sectionCount = sectionCountEntry.getValue(); 
			insertPS.setLong(1, docSID);
			insertPS.setString(2, sectionName);
			insertPS.setString(3, sectionCategories);
			insertPS.setInt(4, sectionCount);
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
	    	// Rollback discards every row already inserted for this document. If the rollback
	    	// itself fails, that error is only logged, so the original SQLException is the one
	    	// rethrown.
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
