package mellalix.util.config;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

/**
 * A static utility class providing a number of methods for merging values and
 * value elements of two (presumably incompatible) configurations--one of which 
 * overrides the other.
 * 
 * An example of the usage for this utility class would be a merger of two sets 
 * of configurations that are derived from two configuration files--one a more 
 * general configuration (base configuration) while the other is more 
 * "local"/specific (overriding configuration)
 */
public class ConfigMerger {
	
	/**
	 * Compared after trimming and ignoring case, so " Merge " also selects merging.
	 */
	private static final String MERGE = "merge";
	
	/**
	 * Default creator.
	 */
	protected ConfigMerger() {
		//nothing
	}

	/**
	 * Merges two configurations--one of which that is being overwritten by the
	 * other--into one configuration instance. If either configuration is 
	 * <code>null</code>, a copy of the other one is returned. If the 
	 * <code>override</code> merge strategy is "merge", a copy of 
	 * <code>base</code> is returned with its value replaced (or, for lists, 
	 * extended) by the <code>override</code> value, or, if the 
	 * <code>override</code> has no value, with the parameters of both 
	 * configurations merged recursively. Otherwise a copy of 
	 * <code>override</code> is returned.
	 * 
	 * @param base     the configuration being overwritten
	 * @param override the overwriting (i.e., overriding) configuration
	 * 
	 * @return the configuration that is a merger of the two input configurations
	 */
	public static synchronized Configuration merge(
			Configuration base, Configuration override) 
	throws ConfigException {
		// Both null gives null. With one null, a copy of the other is returned, so the result
		// never shares objects with the inputs. Being static synchronized, all merges serialize on
		// the class lock, and recursive calls re-enter it.
		if ((base == null) && (override == null))
			return null;
		
		if ((base == null) && (override != null))
			return cloneConfiguration(override);
		
		if ((base != null) && (override == null))
			return cloneConfiguration(base);
		
		//create copies of base and override
		Configuration newBase = cloneConfiguration(base); 
		Configuration newOverride = cloneConfiguration(override);
		
		// Only the override's strategy is consulted; the base's strategy plays no part in the
		// choice.
		String mergeStrategy = newOverride.getMergeStrategy();
		//with the "merge" strategy the override is merged into the base; 
		// otherwise the override replaces the base
		if ((mergeStrategy != null) && 
				mergeStrategy.trim().equalsIgnoreCase(MERGE)) { 
			Object overrideValue = newOverride.getValue();
			if (overrideValue != null) {
				//merge the lists or replace the value by value
				newBase.clearParameters();
				if (overrideValue instanceof List) {
					Object existingValue = newBase.getValue();
					List<Configuration> newlist = new ArrayList<Configuration>(); 
					// Base entries come first, then the override's: for base [a, b] and override
					// [c] the result is [a, b, c]. A base value that is not a list is discarded,
					// leaving only the override's entries.
					if (existingValue instanceof List) 
						newlist = (List<Configuration>) existingValue;
					//append copies of the override's entries to the base's list
					List<Configuration> list = (List<Configuration>) overrideValue;
					for (Configuration entry : list) 
						newlist.add(cloneConfiguration(entry));
					
					newBase.setValue(newlist); 
				}
				else { //replace base value by override value
					newBase.setValue(overrideValue);
				}
			} //merge each parameter of override with the base's parameter of the 
			// same name
			else { 
				//clear base's value--otherwise we cannot have optional
				// override parameters
				newBase.setValue(null);
				// Parameters present only in the base are kept. Each parameter named by the
				// override is merged recursively with the base's parameter of that name, which may
				// be null.
				List<String> paramNames = newOverride.getParameterNames();
				for (String paramName : paramNames) {
					Configuration overrideParamValue = newOverride.getConfiguration(paramName);
					Configuration baseParamValue = newBase.getConfiguration(paramName);
					Configuration mergedConfig = merge(baseParamValue, 
							overrideParamValue);
					newBase.setConfiguration(paramName, mergedConfig);
				}
			}
			
			return newBase;
		}
		else {
			// A null, empty or other strategy means the override replaces the base outright.
			return newOverride;
		}
	}

	/**
	 * Creates a deep copy of the specified configuration.
	 * 
	 * @param value the configuration to copy
	 * @return the copy, or <code>null</code> if <code>value</code> is 
	 * <code>null</code> or holds a value of an unsupported type
	 */
	private static Configuration cloneConfiguration(Configuration value) {
		if (value == null)
			return null;
		
		//create a copy of the configuration
		Configuration newConfig = new Configuration(value.getId(), 
				value.getName(), value.getClassName(), value.getDescription(),
				value.getVersion(), value.getMergeStrategy());
		//if this is a config element, iterate through the parameter and add them
		// to the copy
		if (value.getValue() == null) {
			List<String> paramNames = new ArrayList<String>(value.getParameterNames());
			Collections.sort(paramNames);
			for (String paramName : paramNames) {
				Configuration paramValue = value.getConfiguration(paramName);
				newConfig.setConfiguration(paramName, 
						cloneConfiguration(paramValue));
			}
			return newConfig;
		}
		else { //if this is a value element, copy value
			Object childvalue = value.getValue();
			//the tricky part is to copy each parameter, even if the value is a list
			if (childvalue instanceof Boolean) { //a Boolean value
				Boolean typedValue = (Boolean) childvalue;
				// Wrapper types and String are immutable, so setting the same value again gives an
				// equivalent copy.
				newConfig.setValue(typedValue.booleanValue());
				return newConfig;
			} //end if Boolean
			else if (childvalue instanceof Byte) { //a Byte value
				Byte typedValue = (Byte) childvalue;
				newConfig.setValue(typedValue.byteValue());
				return newConfig;
			} //end if Byte
			else if (childvalue instanceof Short) { //a Short value
				Short typedValue = (Short) childvalue;
				newConfig.setValue(typedValue.shortValue());
				return newConfig;
			} //end if Short
			else if (childvalue instanceof Integer) { //a Integer value
				Integer typedValue = (Integer) childvalue;
				newConfig.setValue(typedValue.intValue());
				return newConfig;
			} //end if Integer
			else if (childvalue instanceof Long) { //a Long value
				Long typedValue = (Long) childvalue;
				newConfig.setValue(typedValue.longValue());
				return newConfig;
			} //end if Long
			else if (childvalue instanceof Float) { //a Float value
				Float typedValue = (Float) childvalue;
				newConfig.setValue(typedValue.floatValue());
				return newConfig;
			} //end if Float
			else if (childvalue instanceof Double) { //a Double value
				Double typedValue = (Double) childvalue;
				newConfig.setValue(typedValue.doubleValue());
				return newConfig;
			} //end if Double
			else if (childvalue instanceof Character) { //a Character value
				Character typedValue = (Character) childvalue;
				newConfig.setValue(typedValue.charValue());
				return newConfig;
			} //end if Character
			else if (childvalue instanceof String) { //a String value
				String typedValue = (String) childvalue;
				newConfig.setValue(typedValue.toString());
				return newConfig;
			} //end if String
			else if (childvalue instanceof Date) { //a Date value
				Date typedValue = (Date) childvalue;
				// Date is mutable, so a new instance with the same millisecond time is made.
				newConfig.setValue(new Date(typedValue.getTime()));
				return newConfig;
			} //end if Date
			else if (childvalue instanceof URL) { //a URL value
				URL typedValue = (URL) childvalue;
				URL newURL = null; 
				try {
					// The string comes from an existing URL, so this is not expected to fail. If
					// it did, the copy would hold a null value.
					newURL = new URL(typedValue.toString());
				} catch (MalformedURLException e) {
					e.printStackTrace();
					//we won't get this one! it is a valid URL
				}
				newConfig.setValue(newURL);
				return newConfig;
			} //end if URL
			else if (childvalue instanceof List) { //a List value
				//copy each entry of the list
				List<Configuration> values = (List<Configuration>) childvalue;
				List<Configuration> newValues = new ArrayList<Configuration>();
				// Each entry is copied deeply, and a null entry stays null.
				for (Configuration entry : values) 
					newValues.add(cloneConfiguration(entry));
				newConfig.setValue(newValues);
				return newConfig;
			} //end if List		
		}
		// Any other value type gives null instead of a copy.
		return null;
	}
	
	/**
	 * Merges the configurations of two XML configuration files pairwise and 
	 * prints the results.
	 * 
	 * @param args the URLs of the base and the overriding configuration files
	 */
	public static void main(String[] args) {
		if (args.length != 2) {
			System.err.println(
					"Correct usage: java mellalix.util.config.ConfigMerger " +
					"<base XML configuration file> " + 
					"<overriding XML configuration file>");
			System.err.println(
					"  For example: " + 
					"java mellalix.util.config.ConfigMerger " +
					"file:/C:/java/projects/config/config1.xml " +
					"file:/C:/java/projects/config/config2.xml ");
			System.err.println("Aborting...");
			System.exit(1);
		}
		try {
			List<Configuration> configurations1 = XMLConfigParser.getConfigurations(
					new URL(args[0].trim()));
			List<Configuration> configurations2 = XMLConfigParser.getConfigurations(
					new URL(args[1].trim()));
			// Configurations are paired by index. The second file must hold at least as many as
			// the first, and any extra ones in it are ignored.
			for (int i = 0; i < configurations1.size(); i++) {
				Configuration config1 = configurations1.get(i);
				Configuration config2 = configurations2.get(i);
				System.out.println(
						"*** Processing configuration " + (i+1) + " of " +
						configurations1.size() + " ...");
				System.out.println();
				System.out.println();
				System.out.println(
						"============== MERGED CONFIGURATION =============");
				System.out.println();
				System.out.println();
				System.out.println(ConfigMerger.merge(config1, config2));
				System.out.println();
				System.out.println();
			}
		} catch (ConfigException e) {
			Logger.getLogger(ConfigMerger.class.getName()).severe(e.getMessage());
		} catch (MalformedURLException e) {
			Logger.getLogger(ConfigMerger.class.getName()).severe(e.getMessage());
		}
	}

}
