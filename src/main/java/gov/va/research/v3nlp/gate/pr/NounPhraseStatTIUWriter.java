/*
 * Counts, for each document, the noun phrases that contain no Concept annotation and stores one
 * row per distinct phrase text in a database table. init loads the JDBC driver, opens a connection
 * and prepares the insert statement. execute reuses that statement inside one transaction per
 * document, and cleanup closes the statement and then the connection. The document name is used as
 * the row's document id.
 */
package gov.va.research.v3nlp.gate.pr;

import gate.Annotation;
import gate.AnnotationSet;
import gate.Document;
import gate.Factory;
import gate.FeatureMap;
import gate.Resource;
import gate.creole.AbstractLanguageAnalyser;
import gate.creole.ExecutionException;
import gate.creole.ResourceInstantiationException;
import gate.creole.metadata.CreoleParameter;
import gate.creole.metadata.CreoleResource;
import gate.creole.metadata.Optional;
import gate.creole.metadata.RunTime;
import gate.util.InvalidOffsetException;

import gov.va.research.v3nlp.common.util.Util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

@CreoleResource(name = "v3NLP TIU Noun Phrase Stat Writer", comment = "Writes noun phrase statistics to TIU Result database")
public class NounPhraseStatTIUWriter extends AbstractLanguageAnalyser {
	private static final long serialVersionUID = -6798340397981712696L;
	private static final Logger LOG = 
			Logger.getLogger(Util.getRuntimeClass().getName());
	private String inputASName;
	private String jdbcURL;
	    private String jdbcDriverClassName;
	private String tableName;
	/**
	 * Both are created by init and shared by every execute call. The synchronized init, reInit and
	 * execute methods keep them from being replaced during a run.
	 */
	private Connection conn;
	private PreparedStatement insertPS;
	
	/**
	 * @return the inputASName
	 */
	public synchronized String getInputASName() {
		return inputASName;
	}
	/**
	 * @param inputASName the inputASName to set
	 */
	@Optional
	@RunTime
	@CreoleParameter(comment = "The name of the annotation set to process")
	public synchronized void setInputASName(final String inputASName) {
		this.inputASName = inputASName;
	}
	/**
	 * @return the jdbcURL
	 */
	public String getJdbcURL() {
		return jdbcURL;
	}
	/**
	 * @param jdbcURL the jdbcURL to set
	 */
	@CreoleParameter(comment = "The JDBC URL for the database")
	public void setJdbcURL(final String jdbcURL) {
		this.jdbcURL = jdbcURL;
	}
	/**
	 * @return the jdbcDriverClassName
	 */
	public String getJdbcDriverClassName() {
		return jdbcDriverClassName;
	}
	    /**
	     * @param jdbcDriverClassName the jdbcDriverClassName to set
	     */
	    @CreoleParameter(comment = "The JDBC driver class name")
	    public void setJdbcDriverClassName(final String jdbcDriverClassName) {
	        this.jdbcDriverClassName = jdbcDriverClassName;
	    }
	    
	    /**
	 * @return the tableName
	 */
	public String getTableName() {
		return tableName;
	}
	/**
	 * @param tableName the tableName to set
	 */
	@CreoleParameter(comment = "The name of the Concept table, including schema name if necessary")
	public void setTableName(final String tableName) {
		this.tableName = tableName;
	}
	@Override
	public synchronized void reInit() throws ResourceInstantiationException {
		// Closes the old connection before init opens a new one and prepares a new statement; a
		// failure to close aborts re-initialisation.
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				throw new ResourceInstantiationException(e);
			}
		}
		init();
	}

	@Override
	public synchronized Resource init() throws ResourceInstantiationException {
		super.init();
		try {
	            // Loads the driver class by name before the connection is requested. Any failure
	            // here, including a bad URL or bad SQL, is wrapped as a
	            // ResourceInstantiationException.
	            Class.forName(jdbcDriverClassName);
			conn = DriverManager.getConnection(jdbcURL);
			
		    	// The table name is pasted into the SQL text as given, so it may carry a schema
		    	// prefix; only the three column values are bound as parameters.
		    	String insertSQL = "INSERT INTO " + tableName + 
	    			" (TIUDocumentSID, nounphrase, count) VALUES (?,?,?)";
			insertPS = conn.prepareStatement(insertSQL);
			return this;
		} catch (Exception e) {
			throw new ResourceInstantiationException(e);
		}		
	}
	@Override
	public synchronized void execute() throws ExecutionException {
		Document doc = this.getDocument();
		if (doc == null) {
			return;
		}
		// The document name must be a decimal long; otherwise Long.parseLong throws
		// NumberFormatException, which none of the catches below handle.
		long docSID = Long.parseLong(doc.getName());
		Map<String, Integer> npCountMap = new HashMap<String, Integer>();
		FeatureMap fm = Factory.newFeatureMap();
		fm.put("type", "NP");
		AnnotationSet npanns = doc.getAnnotations(inputASName).get("Phrase", fm);
		AnnotationSet conanns = doc.getAnnotations(inputASName).get("Concept");
		try {
			for (Annotation npa : npanns) {
				// getContained yields the Concept annotations lying within this NP's span, and
				// only NPs holding none are counted. Counts are keyed by the exact covered text,
				// so two NPs both reading "chest pain" give one row with count 2, while "Chest
				// pain" gets its own row.
				if (conanns.getContained(npa.getStartNode().getOffset(), npa.getEndNode().getOffset()).size() == 0) {
					String np = doc.getContent().getContent(npa.getStartNode().getOffset(), npa.getEndNode().getOffset()).toString();
					Integer count = npCountMap.get(np);
					if (count == null) {
						count = 1;
					} else {
						count++;
					}
					npCountMap.put(np, count);
				}
			}
			// With auto-commit off, all rows of one document are written together: either the
			// commit below succeeds or the catch rolls back every insert for this document.
			conn.setAutoCommit(false);

			for (Map.Entry<String, Integer> npCount : npCountMap.entrySet()) {
				insertPS.setLong(1, docSID);
				insertPS.setString(2, npCount.getKey());
				insertPS.setInt(3, npCount.getValue());
		        	int numUpdated = insertPS.executeUpdate();
		        	// Any row count other than one becomes an SQLException, so it takes the same
		        	// rollback path as a driver error.
		        	if (numUpdated != 1) {
		        	    throw new SQLException("Updated " + numUpdated + " rows, expected 1");
		        	}
			}
			conn.commit();
		} catch (SQLException e) {
			try {
				// A failed rollback is only logged, so the caller still sees the original SQL
				// error.
				conn.rollback();
			} catch (SQLException e1) {
				LOG.severe("Rollback failed: " + e1.getMessage());
			}
			throw new ExecutionException(e);
		} catch (InvalidOffsetException e) {
			throw new ExecutionException(e);
		}
		
	}
	
	@Override
	public void cleanup() {
		try {
			// The statement is closed first, and the finally block closes the connection even if
			// that fails; super.cleanup runs only when both closes succeed.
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
