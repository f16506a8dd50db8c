package mellalix.repository;

import mellalix.database.ConnectionFactory;
import mellalix.repository.to.Report;
import mellalix.repository.to.ReportID;
import mellalix.repository.to.ReportType;
import mellalix.util.Context;
import mellalix.util.InitializationException;
import mellalix.util.PersistenceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * A repository of database records.
 * <p>
 * Use this class to access database records as reports. The class must be
 * configured (using <code>setProperties()</code> method). Under the hood,
 * it uses a connection from the connection factory to retrieve database
 * records.
 * 
 */
public class DBRepository implements Repository {
  /** Local copy of the 'initialized' attribute. */
  private boolean initialized;
  /** The repository ID. */
  private String id;
  /** The repository description. */
  private String description;
  /** The name of the database primary key field. */
  private String idField;
  /** The name of the report text field. */
  private String textField;
  /** The name of the database table (or view). */
  private String table;
  /** The ID of the database connection. */
  private String connID;
  
  /**
   * Creates a new repository object instance. Must configure the object
   * before use.
   */
  public DBRepository() {
    super();
    reset();
  }
  
  /**
   * See <code>Repository</code> interface for documentation.
   */
  @Override
  public synchronized Report getReport(ReportID id) 
      throws InitializationException, PersistenceException {
    Report report = null;
    
    // Arguments are checked before initialization, so a bad ID returns null with a warning even on
    // an unconfigured repository. Only DB_RECORD IDs belong here.
    if (id == null || id.getId() == null || id.getType() != ReportType.DB_RECORD) {
      Logger.getLogger(getClass().getName()).warning(
          "Invalid report ID specified: '" + id + "'. ");
      return report;
    }
    
    // The key column is bound as an integer: "42" gives 42, while "4a" or "42.0" is logged and
    // returns null rather than throwing.
    int key = -1;
    try {
      key = Integer.parseInt(id.getId());
    } catch (NumberFormatException e) {
      Logger.getLogger(getClass().getName()).warning(
          "Invalid report ID specified: '" + id + "'. ");
      return report;
    }
    
    if (!isInitialized())
      initialize();
    Connection conn = getConnection(connID);
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // Table and column names cannot be bound as parameters, so they are spliced into the query
      // text and initialize() rejects names containing a space. Only the key value is bound.
      StringBuilder query = new StringBuilder(100);
      query.append("SELECT ").append(textField).append(" ");
      query.append("FROM ").append(table).append(" ");
      query.append("WHERE ").append(idField).append(" = ?");
      stmt = conn.prepareStatement(query.toString());
      stmt.setInt(1, key);
      rs = stmt.executeQuery();
      // Only the first matching row is used. With no matching row, report stays null and is
      // returned without an exception.
      if (rs.next()) {
        String text = rs.getString(textField);
        report = new Report(id, text);
      }
    } catch (SQLException e) {
      String message = "Database error occured while retrieving report with " +
          "ID = '" + key + "': " + e.getMessage();
      Logger.getLogger(getClass().getName()).severe(message);
      throw new PersistenceException(message);
    } finally {
      // Failures on close are logged, not thrown, so they never replace the SQLException already
      // being reported.
      try {
        if (rs != null)
          rs.close();
        if (stmt != null)
          stmt.close();
      } catch (SQLException e) {
        Logger.getLogger(getClass().getName()).warning(
            "Unable to release the resources: " + e.getMessage());
      }
    }
    
    return report;
  }

  /**
   * See <code>Repository</code> interface for documentation.
   */
  @Override
  public synchronized List<ReportID> getReportIDs()
      throws InitializationException, PersistenceException {
    if (!isInitialized())
      initialize();
    List<ReportID> ids = new ArrayList<ReportID>();
    Connection conn = getConnection(connID);
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      stmt = conn.prepareStatement(new StringBuilder("SELECT ").append(idField)
              .append(" FROM ").append(table).toString());
      rs = stmt.executeQuery();
      // Keys are read as integers and turned back into strings so getReport() can parse them
      // again, e.g. 7 becomes "7". A SQL NULL key reads as 0.
      while (rs.next())
        ids.add(new ReportID(String.valueOf(rs.getInt(idField)), ReportType.DB_RECORD));
    } catch (SQLException e) {
      String message = "Database error occured while retrieving " +
          "report IDs from repository: " + e.getMessage();
      Logger.getLogger(getClass().getName()).severe(message);
      throw new PersistenceException(message);
    } finally {
      try {
        if (rs != null)
          rs.close();
        if (stmt != null)
          stmt.close();
      } catch (SQLException e) {
        Logger.getLogger(getClass().getName()).warning(
            "Unable to release the resources: " + e.getMessage());
      }
    }
    return ids;
  }

  /**
   * See <code>Repository</code> interface for documentation.
   */
  @Override
  public synchronized String getDescription()
      throws InitializationException {
    if (!initialized)
      initialize();
    return this.description;
  }

  /**
   * See <code>Repository</code> interface for documentation.
   */
  @Override
  public synchronized String getID()
      throws InitializationException {
    if (!initialized)
      initialize();
    return this.id;
  }

  /**
   * See <code>Repository</code> interface for documentation.
   */
  @Override
  public synchronized void initialize()
      throws InitializationException {
    StringBuilder errors = new StringBuilder();
    // Every missing setting is collected first, so one exception lists them all.
    if (id == null || id.trim().length() == 0)
      errors.append("Repository ID is not specified. ");
    if (connID == null || connID.trim().length() == 0)
      errors.append("Database connection ID is not specified. ");
    if (table == null || table.trim().length() == 0)
      errors.append("Database table name is not specified. ");
    if (idField == null || idField.trim().length() == 0)
      errors.append("Report ID field name is not specified. ");
    if (textField == null || textField.trim().length() == 0)
      errors.append("Report text field name is not specified. ");
    // The space checks run only when all names are present, since a null name would fail on
    // contains().
    if (errors.length() == 0) {
      if (table.contains(" "))
        errors.append("Database table name is not valid: " + table);
      if (idField.contains(" "))
        errors.append("Report ID field name is not valid: " + idField);
      if (textField.contains(" "))
        errors.append("Report text field is not valid: " + textField);
    }
    if (errors.length() > 0)
      throw new InitializationException(errors.toString());
    // Reached only with no errors, so a failed call leaves the repository uninitialized and the
    // next use tries again.
    setInitialized(true);
  }

  /**
   * See <code>Repository</code> interface for documentation.
   */
  @Override
  public boolean isInitialized() {
    return initialized;
  }

  /**
   * See <code>Repository</code> interface for documentation.
   */
  @Override
  public synchronized void reset() {
    setProperties(null);
    setInitialized(false);
  }

  /**
   * See <code>Repository</code> interface for documentation.
   */
  @Override
  public synchronized void setProperties(Properties config) {
    // A null config clears every setting, which reset() relies on.
    if (config == null) {
      id = null;
      description = null;
      idField = null;
      textField = null;
      table = null;
      connID = null;
    } else {
      id = config.getProperty("id");
      // A missing description defaults to "". Other missing keys stay null for initialize() to
      // report.
      description = config.getProperty("description", "");
      idField = config.getProperty("report.id.field");
      textField = config.getProperty("report.text.field");
      table = config.getProperty("db.table");
      connID = config.getProperty("connection.id");
    }
    // New settings must pass initialize() again before use.
    setInitialized(false);
  }

  /**
   * Sets the initialized status.
   * @param init true if successfully initialized; false otherwise
   */
  private void setInitialized(boolean init) {
    this.initialized = init;
  }
  
  /**
   * Returns the database connection associated with the specified ID.
   * @param id the connection ID
   * @return the database connection
   * @throws InitializationException if the connection ID is
   * not specified; if connection factory is not available;
   * if connection is not available.
   */
  private Connection getConnection(String id) throws InitializationException {
    // All three failures are raised as InitializationException, that is, as configuration problems
    // rather than PersistenceException.
    if (id == null) {
      throw new InitializationException("Unable to acquire database " +
          "connection: the connection ID is not specified. ");
    }
    // The factory is looked up on every call rather than kept, so a factory registered after
    // configuration is still found.
    ConnectionFactory factory = (ConnectionFactory) Context.
        getInstance().get("CONN_FACTORY_KEY");
    if (factory == null) {
      throw new InitializationException("Unable to acquire database " +
          "connection: connection factory is not available. ");
    }
    Connection c = factory.getConnection(id);
    if (c == null) {
      throw new InitializationException(
          "Unable to acquire database connection '" + id + "'.");
    }
    return c;
  }
  
}
