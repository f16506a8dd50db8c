/*
 * Inserts one row per "Sentence" annotation of each document into a configured table, holding the
 * document's SID, a running sentence number and the sentence length in characters. init loads the
 * driver, opens the connection and prepares the insert once. execute binds and runs it for each
 * annotation inside one transaction per document, then commits, or rolls back on any SQLException.
 * The document name must parse as a long, or NumberFormatException is thrown before any database
 * work. cleanup closes the statement, then the connection.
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
import java.util.logging.Logger;

/**
 * Writes SentenceStat data to the database.
 * Assumes that the simple name of the documents is the TIUDocumentSID.
 */
@CreoleResource(name = "v3NLP TIU Sentence Stat Writer", comment = "Writes sentence statistics to TIU Result database")
public class SentenceStatTIUWriter extends AbstractLanguageAnalyser {

    private static final long serialVersionUID = -6798340397981712696L;

    private final static Logger LOG = Logger.getLogger(Util.getRuntimeClass()
            .getName());

    // //////////////////////////////////////////////////////////////////
    // Parameters
    // //////////////////////////////////////////////////////////////////
    private String inputASName;
    /**
     * These three are read only in init, so changing them needs init or reInit. inputASName is a
     * run-time parameter read on every execute.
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
	 * Shared by init and every execute. The synchronized lifecycle methods keep one document's
	 * binds and commit from interleaving with another of those calls on this instance.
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
		// init builds a new conn and insertPS from the current parameter values.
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
					+ " (TIUDocumentSID, sentence_number, sentence_length) VALUES (?,?,?)";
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
	// The type name is "Sentence" with a capital S. An empty set still reaches the commit and
	// writes nothing.
	final AnnotationSet sanns = doc.getAnnotations(inputASName).get("Sentence");
	try {
		// Now write the sentence stats to the DB
		conn.setAutoCommit(false);
		// Numbering starts at 1 because of the pre-increment below and follows the annotation
		// set's iteration order, so the third annotation visited gets 3. Auto-commit, turned off
		// just above, stays off on the shared connection for later documents.
		int sentenceNumber = 0; 
		for (Annotation sa : sanns) {
			// Length is end offset minus start offset, in characters. A sentence spanning offsets
			// 10 to 42 stores 32.
			Long  slen = sa.getEndNode().getOffset() - sa.getStartNode().getOffset();
			insertPS.setLong(1, docSID);
			insertPS.setInt(2, ++sentenceNumber);
			insertPS.setLong(3, slen);
			int numUpdated = insertPS.executeUpdate();
			// An unexpected row count fails the document like an SQL error, rolling back its rows.
			if (numUpdated != 1) {
				throw new SQLException("Updated " + numUpdated
						+ " rows, expected 1");
			}
		}
		conn.commit();
	}
	catch (SQLException e) {
	    try {
	    	// Rollback removes every row already inserted for this document. A failed rollback is
	    	// only logged, so the original SQLException is what gets rethrown.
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
    		// The connection is closed in finally even if closing the statement throws.
    		// super.cleanup() is reached only when both closes succeed.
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
