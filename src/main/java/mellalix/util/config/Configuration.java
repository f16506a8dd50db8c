package mellalix.util.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * A general configuration class. Often a configuration will be specified as a
 * part of an external file or an external configuration source--such as a
 * property file or a database. A generic file or a resource reader/parser would
 * be responsible for parsing the information from the specifier(s)
 * corresponding to a particular configuration in that external representation
 * and "filling out" the corresponding values into instances of this class.
 * <p>
 * Each configuration instance consists of a number of components:
 * <ul>
 * <li> An integer id</li>
 * <li>A name</li>
 * <li>A description (a text paragraph describing the purpose of this
 * configuration)</li>
 * <li>A class name (typically, of the implementation of the functionality
 * described by this configuration)</li>
 * <li>A version and a merge strategy</li>
 * </ul>
 * A configuration either holds named sub-configurations (parameters) or a 
 * non-configuration value. A non-configuration value may be of a number of 
 * different types: <ul>
 * <li>boolean</li>
 * <li>byte</li>
 * <li>short</li>
 * <li>int</li>
 * <li>long</li>
 * <li>float</li>
 * <li>double</li>
 * <li>char</li>
 * <li>String</li>
 * <li>Date</li>
 * <li>URL</li>
 * <li>List of configurations</li>
 * </ul>
 */
public class Configuration implements Serializable {

  /**
	 * The automatically generated serial UID.
	 */
	private static final long serialVersionUID = 5424975502408594888L;
		
	/**
	 * All metadata fields may be null; no setter validates its argument.
	 */
	private Integer id;
	private String name;
	private String className;
	private String description;
	private String version;
	//merge strategy (how to merge this element into a configuration it overrides)
	private String mergeStrategy;
	//either a named value or null if this is a component containing named
	// values as sub-components
	private Object value;
	//a mapping of names to configurations (named values are also represented as
	// configurations with a value set)
	private Hashtable<String, Configuration> config;

	/**
	 * An empty string constant.
	 */
	private static final String EMPTY_STRING = "";

  /**Constructor. 
   * 
   * @param id          the ID of this component.
   * @param name        the name of this component.
   * @param className   the class name of the component implementation.
   * @param description the description of the component implementation.
   * @param version     the version string of this configuration.
   */
  public Configuration(Integer id, String name, String className,
  		String description, String version) {
    setId(id);
    setName(name);
    setClassName(className);
    setDescription(description);
    setVersion(version);
    // The five-argument form uses an empty strategy, which ConfigMerger treats as replace, not
    // merge.
    setMergeStrategy(EMPTY_STRING);
    // The parameter table is created in every constructor, so it is never null. As a Hashtable it
    // rejects null keys and values.
    config = new Hashtable<String, Configuration>();
  }
  
  /**
	 * Constructor.
	 * 
	 * @param id
	 *            the ID of this component.
	 * @param name
	 *            the name of this component.
	 * @param className
	 *            the class name of this component.
	 * @param description
	 *            the description of this component.
	 * @param version
	 *            the version string of this configuration. (Any numbering
	 *            scheme is acceptable here.)
	 * @param mergeStrategy
	 *            the specification of the merging strategy for this
	 *            configuration element when overwriting a lower-level <br>
	 *            configuration represented by an XML file with a higher-level
	 *            configuration represented by another XML file. Currently, the
	 *            only specified merging strategy is "merge" which means that the
	 *            components of the lower- (first)-level configuration remain
	 *            part of the configuration, unless they are overwritten by
	 *            components of the higher-level configuration.
	 */
	public Configuration(Integer id, String name, String className,
			String description, String version, String mergeStrategy) {
		setId(id);
		setName(name);
		setClassName(className);
		setDescription(description);
		setVersion(version);
		setMergeStrategy(mergeStrategy);
		config = new Hashtable<String, Configuration>();
	}
    
  /**
   * Returns the id of this component.
   * @return the id of this component, or <i>null</i> if the id is not set.
   */
  public Integer getId() {
    return id;
  }
  
  /**
   * Sets this component's id.
   * @param id the id to set.
   */
  public void setId(Integer id) {
    this.id = id;
  }
  
  /**
   * Returns this component's name, or <i>null</i> if the name is not set.
   * @return this component's name.
   */
  public String getName() {
    return name;
  }
  
  /**
   * Sets this components name.
   * @param name the name to set.
   */
  public void setName(String name) {
    this.name = name;
  }
  
  /**
   * Returns this component's class name (for example, 
   * "dsg.extractor.Extractor"), or <i>null</i> if the class name is not set.
   * @return this component's (implementation) class name.
   */
  public String getClassName() {
    return className;
  }
  
  /**
   * Sets this components class name.
   * @param className the class name to set.
   */
  public void setClassName(String className) {
    this.className = className;
  }
  
  /**
   * Returns this component's (implementation) description, or <i>null</i> if 
   * the description is not set.
   * @return this component's (implementation) description.
   */
  public String getDescription() {
    return description;
  }
  
  /**
   * Sets this component's (implementation) description.
   * @param desc the description to set.
   */
  public void setDescription(String desc) {
    this.description = desc;
  }

	/**
	 * Retrieves the version information of this configuration. Any versioning
	 * scheme is acceptable.
	 * 
	 * @return the version string of this configuration, or <code>null</code>,
	 *         if no version information is available.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Sets the version information for this configuration. Any versioning scheme
	 * is acceptable.
	 * 
	 * @param version
	 *            a <code>String</code> representing the version of this
	 *            configuration.
	 */
	public void setVersion(String version) {
		this.version = version;
	}
	
	/**
	 * Returns the specification of the merging strategy for this configuration
	 * element when overwriting a lower-level
	 * <br>configuration represented by an XML file with a higher-level
	 * configuration represented by another XML file. Currently, the only
	 * specified merging strategy is "merge" which means that the components of
	 * the lower- (first)-level configuration remain part of the configuration,
	 * unless they are overwritten by components of the higher-level
	 * configuration.
	 * 
	 * @return the merging strategy for this configuration element (if set).
	 */
	public String getMergeStrategy() {
		return mergeStrategy;
	}

	/**
	 * Sets the specification of the merging strategy for this configuration
	 * element. Values allowed for this element are "merge", which means that the
	 * lower-level configuration should be merged with the higher-level one, or a
	 * specification of some other strategy, possibly, program-specific.
	 * 
	 * @param mergeStrategy
	 *            the specification of the merging strategy for this
	 *            configuration element.
	 */
	public void setMergeStrategy(String mergeStrategy) {
		this.mergeStrategy = mergeStrategy;
	}

	/**
	 * @return the value
	 */
	public Object getValue() {
		// Returns the stored object itself. A returned List is live, and ConfigMerger appends to
		// such lists directly.
		return value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(Object value) {
		// Setting a value does not clear parameters. While the value is non-null, toString and
		// ConfigMerger treat this as a value element and ignore any parameters.
		this.value = value;
	}
  
  /**
   * Returns the sub-component of this configuration by the specified name.
   * 
   * @param name the name of the sub-component of interest.
   * @return the sub-component of this configuration by the specified name,
   * or <i>null</i> if the sub-component is not found.
   */
  public Configuration getConfiguration(String name) {
      // A null name throws NullPointerException, since Hashtable does not accept null keys.
      return config.get(name);
  }
  
  /**
   * Sets the sub-component of this configuration with the specified name.
   * 
   * @param name the name of the sub-component of interest.
   * @param value this sub-component's configuration.
   */
  public void setConfiguration(String name, Configuration value) {
          // Replaces any sub-component of the same name. A null name or value throws
          // NullPointerException, so a parameter cannot be removed by setting it to null;
          // clearParameters removes them all.
          config.put(name, value);
  }
	
	/**
	 * Clears the parameters of this configuration. The actual name and value for
	 * this configuration element is not affected, only the list of parameters
	 * associated with this configuration.
	 */
	public void clearParameters() {
		// The value is left as is, so clearing parameters does not turn a container into a value
		// element or back.
		config.clear();
	}

	/**
	 * Returns the sorted list of the names of the parameters of this
	 * configuration.
	 * 
	 * @return sorted list of the names of the parameters of this
	 *         configuration
	 */
	public List<String> getParameterNames() {
		// A fresh list on each call, so changing it does not touch the table. Sorting gives a
		// stable order in natural String order, where "Z" comes before "a".
		List<String> names = new ArrayList<String>(config.keySet());
		Collections.sort(names);
		return names;
	}

  @Override
  public String toString() {
    StringBuffer info = new StringBuffer();
    // A value element prints only its value. Containers print each parameter's toString
    // recursively, so a parameter x holding 5 prints as "1:", a tab, then "x = 5".
    if (getValue() != null) info.append(getValue().toString());
    else {
      info.append("   Configuration ID:\t\t" + getId() + "\n");
      info.append("   Configuration name:\t\t" + getName() + "\n");
      info.append("   Configuration class:\t\t" + getClassName() + "\n");
      info.append("   Configuration desc.:\t\t" + getDescription() + "\n");
      info.append("   Configuration version:\t" + getVersion() + "\n");
      info.append(
      		"   Configuration merge strategy:\t" + getMergeStrategy() + "\n");
      info.append(
      		"This configuration contains " + 
      		config.keySet().size() + " parameters:"
      );
			// Sorted so the output order is repeatable; Hashtable iteration order is unspecified.
			List<String> paramNames = new ArrayList<String>(config.keySet());
			Collections.sort(paramNames);
			for (int j = 0; j < paramNames.size(); j++) {
				String paramName = paramNames.get(j);
				info.append("\n  " + (j+1) + ":\t" + paramName);
				info.append(" = " + config.get(paramName));
			}
			info.append("\n-----------------------------------------");
    }
    return info.toString();
  }
}
