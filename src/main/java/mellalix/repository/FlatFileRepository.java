package mellalix.repository;

import mellalix.repository.to.Report;
import mellalix.repository.to.ReportID;
import mellalix.repository.to.ReportType;
import mellalix.util.InitializationException;
import mellalix.util.PersistenceException;
import mellalix.util.constants.Globals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * A collection of flat files.
 * <p>
 * Use this class to access reports stored in a directory on the file system.
 * The class must be configured (using <code>setProperties()</code> method)
 * before use.
 * 
 */
public class FlatFileRepository implements Repository {
  /** Local copy of the 'initialized' attribute. */
  private boolean initialized;
  /** The repository ID. */
  private String id;
  /** The repository description. */
  private String description;
  /** The base URL of this repository. */
  private URL baseURL;
  
  /**
   * Creates a new repository object instance. The new object instance must
   * be configured before using. See <code>setProperties()</code> method
   * for details.
   */
  public FlatFileRepository() {
    super();
    reset();
  }
  
  /**
   * See <code>Repository</code> interface for documentation.
   */
  public Report getReport(ReportID id) throws InitializationException,
      PersistenceException {
    // Initialization runs before the ID is checked, so an unconfigured repository throws even for
    // a null ID.
    if (!isInitialized())
      initialize();
    
    if (id == null || id.getId() == null) {
      Logger.getLogger(getClass().getName()).warning(
          "Invalid report ID specified: '" + id + "'. ");
      return null;
    }
    // The ID text is opened as a file path, so only FLAT_FILE IDs naming the base file or a file
    // under the base directory are accepted.
    if (id.getType() == null || id.getType() != ReportType.FLAT_FILE || !contains(id)) {
      Logger.getLogger(getClass().getName()).warning(
          "Invalid report ID specified: '" + id + "'. ");
      return null;
    }
    
    StringBuilder output = new StringBuilder();
    BufferedReader in = null;
    
    try {
      in = new BufferedReader(new FileReader(id.getId()));
      String line = null;
      // Lines are rejoined with Globals.NEW_LINE, which also follows the last line: "a\r\nb" gives
      // "a", NEW_LINE, "b", NEW_LINE. An empty file gives empty text.
      while ((line = in.readLine()) != null)
        output.append(line).append(Globals.NEW_LINE);
    } catch (IOException e) {
      throw new PersistenceException("Unable to read from file: " +
          e.getMessage(), e);
    } finally {
      // A failure on close is ignored, so it cannot hide the text already read or the exception
      // already thrown.
      if (in != null)
        try {
          in.close();
        } catch (IOException e) {}
    }
    
    return new Report(id, output.toString());
  }
  
  /**
   * See <code>Repository</code> interface for documentation.
   */
  public List<ReportID> getReportIDs() throws InitializationException,
      PersistenceException {
    if (!isInitialized())
      initialize();
    List<ReportID> output = new ArrayList<ReportID>();
    File f = null;
    try {
      // toURI() needs a valid URI, which is why setProperties() escapes spaces.
      f = new File(this.baseURL.toURI());
    } catch (URISyntaxException e) {
      throw new InitializationException("Invalid repository base URL: " + this.baseURL);
    }
    if (!f.canRead())
      throw new InitializationException("Can not read from repository " +
          "base URL: " + this.baseURL);
    // A directory yields one ID per readable .txt file directly inside it, skipping
    // subdirectories. A plain file as base URL is the only report, whatever its extension.
    if (f.isDirectory()) {
      FileFilter filter = new FileFilter() {
        public boolean accept(File file) {
          return file.isFile() && file.canRead()
                 && file.getName().endsWith(".txt");
        }
      };
      // listFiles() gives null on an I/O error. An empty directory gives an empty array and so an
      // empty list.
      File[] children = f.listFiles(filter);
      if (children == null)
        throw new InitializationException("Repository base URL directory " + 
            "is empty: " + this.baseURL);
      // IDs are paths built from the base directory and are later opened by getReport() as they
      // stand.
      for (int i=0; i<children.length; i++)
        output.add(new ReportID(children[i].toString(), ReportType.FLAT_FILE));
    } else {
      output.add(new ReportID(f.getAbsolutePath(), ReportType.FLAT_FILE));
    }
    return output;
  }

  /**
   * See <code>Repository</code> interface for documentation.
   */
  public void initialize() throws InitializationException {
    StringBuilder errors = new StringBuilder();
    if (id == null || id.trim().length() == 0)
      errors.append("Repository ID is not specified. ");
    if (this.baseURL == null)
      errors.append("Base URL is not specified. ");
    if (errors.length() > 0)
      throw new InitializationException(errors.toString());
    setInitialized(true);
  }

  /**
   * See <code>Repository</code> interface for documentation.
   */
  public boolean isInitialized() {
    return this.initialized;
  }

  /**
   * See <code>Repository</code> interface for documentation.
   */
  public synchronized void reset() {
    setProperties(null);
    setInitialized(false);
  }

  /**
   * See <code>Repository</code> interface for documentation.
   */
  public synchronized void setProperties(Properties config) {
    if (config == null) {
      this.id = null;
      this.description = null;
      this.baseURL = null;
    } else {
      this.id = config.getProperty("id");
      this.description = config.getProperty("description", "");
      String url = config.getProperty("base.url");
      if (url == null) {
        // reported by initialize()
        this.baseURL = null;
      } else {
        // For example, "file:/data/my reports" becomes "file:/data/my%20reports", which toURI()
        // can then parse.
        try {
          // spaces are not allowed in URLs
          this.baseURL = new URL(url.replaceAll(" ", "%20"));
        } catch (MalformedURLException e) {
          // setProperties() declares no checked exception, so a malformed URL is rethrown
          // unchecked.
          throw new RuntimeException(e);
        }
      }
    }
    setInitialized(false);
  }

  /**
   * See <code>Repository</code> interface for documentation.
   */
  public synchronized String getDescription()
      throws InitializationException {
    if (!this.initialized)
      initialize();
    return this.description;
  }

  /**
   * See <code>Repository</code> interface for documentation.
   */
  public synchronized String getID()
      throws InitializationException {
    if (!this.initialized)
      initialize();
    return this.id;
  }

  /**
   * Whether the ID's path, resolved, is the base file or lies under the base directory.
   */
  private boolean contains(ReportID id) throws PersistenceException {
    try {
      return new File(id.getId()).getCanonicalFile().toPath().startsWith(
          new File(this.baseURL.toURI()).getCanonicalFile().toPath());
    } catch (IOException | URISyntaxException e) {
      throw new PersistenceException("Unable to resolve report path: " +
          e.getMessage(), e);
    }
  }

  /**
   * Sets the initialized status.
   * @param init true if successfully initialized; false otherwise
   */
  private void setInitialized(boolean init) {
    this.initialized = init;
  }
  
}
