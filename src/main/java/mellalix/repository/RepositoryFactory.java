package mellalix.repository;

import mellalix.repository.to.RepositoryType;
import mellalix.util.InitializationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Repository factory.
 * <p>
 * Use this class to create a list of repositories based on
 * the configuration properties.
 * <p>
 * The class must be configured first (using <code>setProperties()</code>
 * method).
 * 
 */
public class RepositoryFactory {
  /** Local copy of the 'initialized' attribute. */
  private boolean initialized;
  /** A list of initialized repositories. */
  private LinkedHashMap<String,Repository> repositories;

  /** Configuration properties. */
  private Properties config;
  
  /**
   * Creates a new RepositoryFactory object instance.
   *
   */
  public RepositoryFactory() {
    super();
    reset();
  }
  
  /**
   * Returns a list of available repositories. The list is a snapshot:
   * if the repositories change, the method should be invoked again.
   * @return the list of available repositories
   * @throws InitializationException if initialization fails
   */
  public synchronized List<Repository> getRepositories() throws InitializationException {
    if (!initialized)
      initialize();
    // A copy in map order, so callers cannot change the factory's own map.
    return new ArrayList<Repository>(repositories.values());
  }
  
  /**
   * Returns the repository with the specified ID or null if not found.
   * @param id the ID of the repository to return
   * @return the repository with the the specified ID or null if not found
   * @throws InitializationException if initialization fails
   */
  public synchronized Repository getRepository(String id)
      throws InitializationException {
    if (!initialized)
      initialize();
    if (id == null)
      return null;
    return repositories.get(id);
  }
  
  /**
   * Initialization method.
   * Use this method to initialize the repository factory.
   * If the repository is not initialized (or if it was
   * reset), its initialize() method must be called
   * prior to using its other methods.
   * @exception InitializationException if an initialization failure occurs
   */
  public synchronized void initialize() throws InitializationException {
    // Repositories from an earlier initialization are reset before being dropped, so any still
    // held by callers lose their settings.
    if (repositories != null) {
      for (Repository repository : repositories.values()) {
        if (repository != null)
          repository.reset();
      }
      repositories.clear();
    } else
      repositories = new LinkedHashMap<String,Repository>();
    
    if (config != null) {
      // A key such as "repository3.db.table" gives group 1 "3" and group 2 "db.table", the name
      // the repository reads. Matching ignores case, so "Repository3.id" also counts.
      Pattern pattern = Pattern.compile("(?i)(?m)^repository(\\d+)\\.(.+)$");
      Matcher m;
      String key;
      String group;
      String property;
      String value;
      Properties p;
      // build the map of repository properties
      Map<String,Properties> repProps = new LinkedHashMap<String,Properties>();
      Properties settings;
      for (Object o : config.keySet()) {
        // Every key must be a String, or this cast fails.
        key = (String) o;
        m = pattern.matcher(key);
        if (m.find()) {
          group = m.group(1);
          property = m.group(2);
          value = config.getProperty(key);
          // Properties sharing a number are gathered into one set, whatever order the keys arrive
          // in.
          settings = repProps.get(group);
          if (settings == null) {
            settings = new Properties();
            repProps.put(group, settings);
          }
          settings.put(property, value);
        }
      }
      // build repositories
      List<String> keys = new ArrayList<String>(repProps.keySet());
      // Numbers are sorted as text, so "10" comes before "2".
      Collections.sort(keys);
      Iterator<String> it = keys.iterator();
      String id, type;
      Repository repository;
      while (it.hasNext()) {
        key = it.next();
        p = repProps.get(key);

        // get the ID
        id = p.getProperty("id");
        // A repository without an ID or type is skipped with a warning rather than failing the
        // whole factory.
        if (id == null || id.trim().length() == 0) {
          Logger.getLogger(getClass().getName()).warning(
              "ID is not specified or ID is empty for repository #" + key +
              ". Skipping repository ...");
          continue;
        }
        
        // get the repository type
        type = p.getProperty("type");
        if (type == null) {
          Logger.getLogger(getClass().getName()).warning(
              "Type is not specified for repository #" + key + ". " +
              "Skipping repository ...");
          continue;
        }
        
        // create repository
        repository = null;
        // Type names match RepositoryType values ignoring case. Repositories are only configured
        // here; each initializes itself on first use.
        if (type.equalsIgnoreCase(RepositoryType.DATABASE.toString())) {
          repository = new DBRepository();
          repository.setProperties(p);
          // The map key is trimmed, while the repository keeps its ID as configured. A repeated ID
          // replaces the earlier repository but keeps its first position in the map.
          repositories.put(id.trim(), repository);
        } else if (type.equalsIgnoreCase(RepositoryType.FLAT_FILE.toString())) {
          repository = new FlatFileRepository();
          repository.setProperties(p);
          repositories.put(id.trim(), repository);
        } else {
          Logger.getLogger(getClass().getName()).warning(
              "Unknown repository type '" + type + "' " +
              "for repository #" + key + ". " +
              "Skipping repository ...");
          continue;
        }
      }
    }

    // Set even when config is null, which leaves an empty factory.
    setInitialized(true);
  }

  /**
   * Tests the current initialization status.
   * @return true if the repository factory has been
   * properly initialized
   */
  public synchronized boolean isInitialized() {
    return this.initialized;
  }
  
  /**
   * Resets the repository factory: clear's all attributes.
   */
  public synchronized void reset() {
    if (repositories != null) {
      for (Repository repository : repositories.values()) {
        if (repository != null)
          repository.reset();
      }
      repositories.clear();
    } else
      repositories = new LinkedHashMap<String,Repository>();
    setProperties(null);
    setInitialized(false);
  }

  /**
   * Sets repository factory properties so it can be used
   * to create a list of repositories.
   * @param config the set of repository factory properties
   */
  public synchronized void setProperties(Properties config) {
    // Not copied, so later changes to config are picked up by the next initialize().
    this.config = config;
    setInitialized(false);
  }
  
  /**
   * Sets the initialization status.
   * @param init true if the repository factory was successfully initialized;
   * false otherwise
   */
  private void setInitialized(boolean init) {
    this.initialized = init;
  }
  
}
