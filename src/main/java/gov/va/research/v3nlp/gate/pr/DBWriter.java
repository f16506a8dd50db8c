/*
 * Stores the annotations of each processed document in three tables of a JDBC database: one row
 * per annotation carrying a shared version label, one span row per annotation, and one row per
 * feature. init loads the driver, opens a single connection and prepares the three inserts. Every
 * execute reuses these until reInit replaces them or cleanup closes them. Within execute,
 * annotation rows are inserted one at a time to obtain their generated ids, span and feature rows
 * are batched, and one commit per document makes them visible together, while an SQL error rolls
 * the whole document back.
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

@CreoleResource(name = "v3NLP Database Writer", comment = "Writes annotations to a database" )
public class DBWriter extends AbstractLanguageAnalyser {

	private static final long serialVersionUID = -4295038954141103230L;
	private static final Logger LOG = Logger.getLogger(Util.getRuntimeClass().getName());

	private String inputASName;
	private String jdbcURL;
	private String jdbcDriverClassName;
	private String schemaName;
	private Set<String> includeAnnotationTypes;

	private Connection conn;
	private PreparedStatement insSpanPS;
	private PreparedStatement insAnnotationPS;
	private PreparedStatement insFeaturePS;

	/**
	 * Static, so the first successful init in this class loader computes it. Every instance then
	 * shares it and keeps it across reInit, and all rows written in the meantime carry the same
	 * label.
	 */
	private static String version;
	
	@Optional
	@RunTime
	@CreoleParameter(comment = "The name of the annotation set to process")
	public synchronized void setInputASName(String name) {
		this.inputASName = name;
	}

	public synchronized String getInputASName() {
		return inputASName;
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

	@CreoleParameter(comment = "The database schema name")
	public void setSchemaName(String schema) {
		this.schemaName = schema;
	}

	public String getSchemaName() {
		return schemaName;
	}

	@CreoleParameter(comment = "The annotation types to write to the database.  If not specified then all annotation types will be used.")
	public void setIncludeAnnotationTypes(Set<String> includeAnnotationTypes) {
		this.includeAnnotationTypes = includeAnnotationTypes;
	}

	public Set<String> getIncludeAnnotationTypes() {
		return includeAnnotationTypes;
	}
	
	@Override
	public synchronized void reInit() throws ResourceInstantiationException {
		// The old connection is closed before init opens a new one. The prepared statements belong
		// to it, and init replaces them.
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
			// Loading the driver class lets DriverManager find a driver for jdbcURL.
			Class.forName(jdbcDriverClassName);
			conn = DriverManager.getConnection(jdbcURL);
			// schemaName is joined into the SQL text because table names cannot be bound as
			// parameters. Of the three statements, only the annotation insert has its generated
			// key read back.
			insSpanPS = conn.prepareStatement("INSERT INTO " + schemaName + ".Spans (document_id, annotation_id, start_offset, end_offset) values (?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
			insAnnotationPS = conn.prepareStatement("INSERT INTO " + schemaName + ".Annotations (name, version) values (?, ?)", Statement.RETURN_GENERATED_KEYS);
			insFeaturePS = conn.prepareStatement("INSERT INTO " + schemaName + ".Features (annotation_id, name, value) VALUES (?, ?, ?)", Statement.RETURN_GENERATED_KEYS);

			if (version == null) {
				version = getNewVersion(conn, schemaName);
			}
			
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

		// The document name must be a decimal long such as "1234", which becomes document_id.
		// Otherwise parseLong throws before anything is written.
		long docSID = Long.parseLong(doc.getName());

		try {
			// Turn off autocommit for batching and transactional semantics 
			conn.setAutoCommit(false);

			AnnotationSet as = doc.getAnnotations(inputASName);

			// A null or empty type set keeps every annotation of the input set.
			if (includeAnnotationTypes != null && includeAnnotationTypes.size() > 0) {
				as = as.get(includeAnnotationTypes);
			}

			for (Annotation a:as) {
				insAnnotationPS.setString(1, a.getType());
				insAnnotationPS.setString(2, version);
				// Inserted on its own rather than batched, because the generated id is needed as
				// annotation_id for the span and feature rows below.
				long annotationId = doInsertWithGeneratedKey(insAnnotationPS);

				insSpanPS.setLong(1, docSID);
				insSpanPS.setLong(2, annotationId);
				insSpanPS.setLong(3, a.getStartNode().getOffset());
				insSpanPS.setLong(4, a.getEndNode().getOffset());
				insSpanPS.addBatch();

				for (Map.Entry<Object, Object> f:a.getFeatures().entrySet()) {
					insFeaturePS.setLong(1, annotationId);
					insFeaturePS.setString(2, f.getKey().toString());
					insFeaturePS.setString(3, getValueAsString(f.getValue()));
					insFeaturePS.addBatch();
				}
			}

			// Both batches run in the same transaction as the annotation inserts, so a failure
			// here is still undone by the rollback below.
			doBatchInsert(insSpanPS);			
			doBatchInsert(insFeaturePS);
			conn.commit();
		} catch (SQLException e) {
			try {
				conn.rollback();
				// The rolled-back document's span and feature rows must not reach the next one.
				insSpanPS.clearBatch();
				insFeaturePS.clearBatch();
			} catch (SQLException e1) {
				LOG.severe("Rollback failed: " + e1.getMessage());
			}
			throw new ExecutionException(e);
		}
	}


	private void doBatchInsert(PreparedStatement ps) throws SQLException {
		// Any count other than 1 only logs a warning. A driver that reports
		// Statement.SUCCESS_NO_INFO (-2) for batched rows therefore logs one warning per row.
		int[] updateCounts = ps.executeBatch();
		for (int uc:updateCounts) {
			if (1 != uc) {
				LOG.warning("Inserted " + uc + " rows, expected 1");
			}
		}
	}


	/**
	 * Returns one more than the largest integer part among the stored versions. For example, "3",
	 * " 7.2 " and "abc" give "8", and an empty table gives "0".
	 */
	private static String getNewVersion(Connection conn, String schemaName) throws SQLException {
		try (Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("SELECT DISTINCT version FROM " + schemaName + ".Annotations")) {

			int maxver = -1;
		
			// Matches optional surrounding spaces, then digits, then an optional fraction. Only
			// the digits before the point count.
			Pattern floatPattern = Pattern.compile("\\s*(\\d+)(\\.\\d*)?\\s*");

			while (rs.next()) {
				String strver = rs.getString("version");

				if (strver != null) {
					Matcher verMatcher = floatPattern.matcher(strver);

					if (verMatcher.matches()) {
						String matchStr = verMatcher.group(1);

						int ver = -1;

						// A digit run too long for an int fails to parse and leaves ver at -1, so
						// that row never raises the maximum.
						try {
							ver = Integer.parseInt(matchStr);
						} catch (Exception e) {
							// ignore
						}

						if (maxver < ver) {
							maxver = ver;
						}
					}
				}
			}

			return String.valueOf(maxver + 1);
		}
	}


	/**
	 * Collections are joined with commas after CSV-escaping each element, so ["a", "b,c"] becomes
	 * a,"b,c". An empty collection gives "", and a null value stays null.
	 */
	private String getValueAsString(Object obj) {
		String value;
		if (obj instanceof Collection) {
			StringBuilder sb = new StringBuilder();

			boolean first = true;
			for (Object o:(Collection<?>)obj) {
				if (first) {
					first = false;
				} else {
					sb.append(',');
				}
				sb.append(StringEscapeUtils.escapeCsv(o.toString()));
			}

			value = sb.toString();
		} else {
			value = Objects.toString(obj, null);
		}

		return value;
	}


	/**
	 * Runs one insert and returns the first column of its first generated-key row. A missing key
	 * raises SQLException, which makes execute roll back the document. The key result set is
	 * closed in every case.
	 */
	private long doInsertWithGeneratedKey(PreparedStatement insertPS) throws SQLException {
		ResultSet keyRS = null;

		try {
			int numIns = insertPS.executeUpdate();
			if (1 != numIns) {
				LOG.warning("Inserted " + numIns + " rows, expected 1");
			}

			keyRS = insertPS.getGeneratedKeys();
			if (!keyRS.next()) {
				throw new SQLException("Failed to retrieve generated key");
			}
			return keyRS.getLong(1);
		} catch (SQLException e) {
			System.err.println(e.getMessage());
			throw e;
		} finally {
			if (keyRS != null) {
				keyRS.close();
			}
		}
	}

	
	@Override
	public void cleanup() {
		try {
			// If one close fails, the remaining statements are left open, but the finally block
			// still closes the connection. An exception from that close replaces the earlier one.
			insAnnotationPS.close();
			insSpanPS.close();
			insFeaturePS.close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				conn.close();
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}

		super.cleanup();
	}
}
