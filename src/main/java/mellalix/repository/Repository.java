package mellalix.repository;

import mellalix.repository.to.Report;
import mellalix.repository.to.ReportID;
import mellalix.util.InitializationException;
import mellalix.util.PersistenceException;

import java.util.List;
import java.util.Properties;

/**
 * The repository of reports.
 * <p>
 * Different repository implementations use different report storage
 * mechanisms (databases, file systems, etc.)
 * <p>
 * Reports are accessed through <code>getReport()</code>
 * and <code>getReportIDs()</code>.
 * 
 */
public interface Repository {
  /**
   * Returns all report IDs available from the repository.
   * @return a list of report IDs available from the repository
   * @throws InitializationException if initialization error occurs
   * @throws PersistenceException if a runtime error occurs while
   * retrieving report IDs
   */
  public List<ReportID> getReportIDs()
      throws InitializationException, PersistenceException;
  
  /**
   * Retrieves the specified report from this repository.
   * @param id the ID of the report to retrieve
   * @return the report
   * @throws InitializationException in case of initialization error
   * @throws PersistenceException in case of a runtime error
   */
  public Report getReport(ReportID id)
      throws InitializationException, PersistenceException;
  
  /**
   * Returns the repository ID.
   * @return the repository ID
   */
  public String getID() throws InitializationException;

  /**
   * Returns the repository description.
   * @return the repository description
   */
  public String getDescription() throws InitializationException;

  /**
   * Initialization method.
   * Use this method to initialize the repository.
   * Methods that use a repository must verify that
   * the repository initialization status is true before
   * invoking repository's methods. If the repository is
   * not initialized (or if it was reset), its
   * initialize() method must be called prior to
   * using its other methods.
   * @exception InitializationException if an initialization failure occurs
   */
  public void initialize() throws InitializationException;
  
  /**
   * Tests the current initialization status.
   * @return true if this repository has been
   * properly initialized
   */
  public boolean isInitialized();
  
  /**
   * Resets this repository: clear's all repository attributes.
   */
  public void reset();

  /**
   * Sets repository properties so it can be used to access reports.
   * @param config the set of repository properties
   */
  public void setProperties(Properties config);
  
}
