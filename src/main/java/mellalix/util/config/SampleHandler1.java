package mellalix.util.config;

import java.util.logging.Logger;

/**
 * A sample handler class used to test the functions of XML configuration
 * parser and task runner (designed to run separate tasks described in XML
 * configuration files).
 */
public class SampleHandler1 {
	
	/**
	 * Default creator.
	 */
	public SampleHandler1() {
		// BatchTaskRunner creates handlers through this public no-argument constructor.
		Logger.getLogger(SampleHandler1.class.getName()).info(
				"Instantiating Sample Handler 1...");
	}
	
	/**
	 * Logs the configuration passed to this handler.
	 * 
	 * @param config the task configuration
	 */
	public void init(Configuration config) throws ConfigException {
		// Public and taking exactly Configuration, so it matches the runner's default init lookup.
		Logger.getLogger(SampleHandler1.class.getName()).info(
				"Initializing Sample Handler 1...");
		Logger.getLogger(SampleHandler1.class.getName()).info(
				"Configuration passed to Sample Handler 1:\r\n" + config);
	}
	
	/**
	 * A ConfigException thrown here would stop all later tasks in the runner.
	 */
	public void execute() throws ConfigException {
		Logger.getLogger(SampleHandler1.class.getName()).info(
				"Executing Sample Handler 1...");

	}
	
	public void reset() {
		Logger.getLogger(SampleHandler1.class.getName()).info(
				"Resetting Sample Handler 1...");
	}

}
