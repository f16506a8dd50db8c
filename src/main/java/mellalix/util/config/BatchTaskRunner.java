package mellalix.util.config;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.logging.Logger;

/**
 * A simple runner for one or several tasks described in an XML configuration 
 * file. The runner parses the specified XML file into one or several 
 * <code>Configuration</code> objects, creates task handlers for these  
 * configuration objects using reflection, and executes them (one by one).
 * <p>
 * <code>BatchTaskRunner</code> takes one argument as its command line 
 * parameter--the URL of an XML file with the formal 
 * specification of the configuration(s). Each configuration provides the 
 * following:
 * <ul>
 * <li> the class name: the full-qualified name
 * of a class implementing the task corresponding to this configuration.
 * Each task handler class should have a default (no parameter) constructor.    
 * <li> <code>INIT_METHOD</code>: this parameter's value is the name
 * of the method in the task handler class initializing this task processor
 * from the specified configuration. This must be an <i>instance method</i> 
 * (not static) accepting one formal parameter of a <code>Configuration</code>
 * type. If this parameter is not specified, our task running utility 
 * automatically assumes the default initialization method name of 
 * <code>init(Configuration)</code>.
 * <li> <code>EXECUTE_METHOD</code>: this parameter's value is the name of 
 * the method in the task handler class executing the "task" described by this
 * configuration. This must be an <i>instance method</i> (not static) accepting 
 * no formal parameters. If this parameter is not specified, our task running 
 * utility automatically assumes the default execution method name of 
 * <code>execute()</code>.
 * <li> <code>RESET_METHOD</code>: this parameter's value is the name of 
 * the method in the task handler class that should be called to clear any 
 * temporarily stored data after successful execution of the task. This must be 
 * an <i>instance method</i> (not static) accepting no formal parameters. If this 
 * parameter is not specified, our task running utility automatically assumes 
 * the default reset method name of <code>reset()</code>.
 * </ul>
 * <p>
 * Please refer to the implementation of the <code>XMLConfigParser</code> 
 * class-parser for the full description of all configuration elements that are
 * used by this XML specification.
 * <p>
 * If several tasks are specified in the configuration file that is passed to 
 * this utility as its parameter, this utility will attempt to run 
 * these tasks in the sequence in which they are described in the configuration
 * file in a single Java VM. Each next task in the sequence will be run only if
 * all previous tasks in the sequence were initialized and executed 
 * successfully; a failure to reset a task does not stop the sequence.
 */
public class BatchTaskRunner {

	private static final String EMPTY_STRING = "";
	
	private static final String THIS_CLASS_NAME =
		BatchTaskRunner.class.getName();

	/**
	 * Default initialization method name.
	 */
	public static final String DEFAULT_INIT_METHOD = "init";
	
	/**
	 * Default execution method name.
	 */
	public static final String DEFAULT_EXECUTE_METHOD = "execute";
	
	/**
	 * Default reset method name.
	 */
	public static final String DEFAULT_RESET_METHOD = "reset";
	
	/**
	 * The initialization method configuration constant.
	 */
	public static final String INIT_METHOD = "INIT_METHOD";
	
	/**
	 * The execution method configuration constant.
	 */
	public static final String EXECUTE_METHOD = "EXECUTE_METHOD";
	
	/**
	 * The reset method configuration constant.
	 */
	public static final String RESET_METHOD = "RESET_METHOD";
	
	/**
	 * The main method used to run the task(s) described in the XML configuration 
	 * file specified as this utility's single command line parameter.
	 * 
	 * @param args exactly one argument (taken as the URL of the 
	 * configuration specification XML file).
	 */
	public static void main(String[] args) {
		// Any other argument count prints usage and returns without running a task.
		if (args.length != 1) {
			printUsage();
			return;
		}

		URL configUrl = null;
		try {
			// The argument must be a full URL with a protocol, such as
			// file:/C:/configuration/config.xml. A bare file path fails here.
			configUrl = new URL(args[0]);
		} catch (MalformedURLException e) {
			String message = 
				"Invalid configuration URL: " + args[0] + ": " + e.getMessage();
			Logger.getLogger(THIS_CLASS_NAME).severe(message);
			return;
		}
		
		List<Configuration> configs = null;
		try {
			Logger.getLogger(THIS_CLASS_NAME).info(
					"Extracting configurations from " + configUrl.toExternalForm() +
					" configuration file...");
			// All configurations are parsed before any task runs, so a parse error prevents every
			// task, not just later ones.
			configs = XMLConfigParser.getConfigurations(configUrl); 
			Logger.getLogger(THIS_CLASS_NAME).info(
					"Extracted " + configs.size() + " configurations from " + 
					configUrl.toExternalForm() +
					" configuration file.");
		} catch (ConfigException e) {
			String message = 
				"Unable to extract valid configurations from " + args[0] + " " + 
				e.getMessage();
			Logger.getLogger(THIS_CLASS_NAME).severe(message);
			return;
		}
		
		// Tasks run one after another in file order. A failure to load, construct, initialize or
		// execute a handler returns from main and skips every later task. Only reset failures let
		// the loop go on.
		for (int i = 0; i < configs.size(); i++) {
			Logger.getLogger(THIS_CLASS_NAME).info(
					"Running task " + (i+1) + " of " + configs.size() +
					"...");
			Configuration config = configs.get(i);
			//get the init, execution, reset methods if any
			Configuration initConfig = config.getConfiguration(
					BatchTaskRunner.INIT_METHOD);
			Configuration executeConfig = config.getConfiguration(
					BatchTaskRunner.EXECUTE_METHOD);
			Configuration resetConfig = config.getConfiguration(
					BatchTaskRunner.RESET_METHOD);
			//the default initialization, execution and reset methods are 
			// "init", "execute" and "reset", respectively.
			String initMethodName = null;
			String executeMethodName = null;
			String resetMethodName = null;
			// Method names are cast to String. A configured value of another type throws
			// ClassCastException, which is not caught here.
			if (initConfig != null)
				initMethodName = (String) initConfig.getValue();
			if (executeConfig != null)
				executeMethodName = (String) executeConfig.getValue();
			if (resetConfig != null)
				resetMethodName = (String) resetConfig.getValue();
			// Only null or blank names fall back to the defaults. Non-blank names are used
			// untrimmed, so " init " would not match any method.
			if ((initMethodName == null) || (initMethodName.trim().length() == 0)) {
				Logger.getLogger(THIS_CLASS_NAME).warning(
						"Initialization method name is not specified, will use default: " +
						"'" + DEFAULT_INIT_METHOD + "'");
				initMethodName = DEFAULT_INIT_METHOD;
			}
			if ((executeMethodName == null) || 
					(executeMethodName.trim().length() == 0)) {
				Logger.getLogger(THIS_CLASS_NAME).warning(
						"Execution method name is not specified, will use default: " +
						"'" + DEFAULT_EXECUTE_METHOD + "'");				
				executeMethodName = DEFAULT_EXECUTE_METHOD;
			}
			if ((resetMethodName == null) || 
					(resetMethodName.trim().length() == 0)) {
				Logger.getLogger(THIS_CLASS_NAME).warning(
						"Reset method name is not specified, will use default: " +
						"'" + DEFAULT_RESET_METHOD + "'");
				resetMethodName = DEFAULT_RESET_METHOD;
			}
			
			String className = config.getClassName();
			// The class name, unlike the method names, is trimmed before lookup.
			if ((className == null) || className.trim().equals(EMPTY_STRING)) {
				Logger.getLogger(THIS_CLASS_NAME).severe(
						"Invalid configuration: the class name is missing! Aborting...");	
				return;
			}
		
			//get the corresponding class
			Class handlerClass = null;
			try {
				// Class.forName loads and initializes the class, so its static initializers run
				// here.
				handlerClass = Class.forName(className.trim());
			} catch (ClassNotFoundException e) {
				String message = 
					"Cannot find the task handler class: '" + 
					className.trim() + ": " + e.getMessage() + 
					". Aborting...";
				Logger.getLogger(THIS_CLASS_NAME).severe(message);
				return;
			}
			
			//construct an object of that class using reflection
			// use the default (no parameters) constructor
			Object handler = null;
			try {
				// This needs an accessible no-argument constructor. An exception thrown by that
				// constructor itself is not among those caught below and leaves main.
				handler = handlerClass.newInstance();
			} catch (IllegalArgumentException e) {
				String message = 
					"Couldn't construct the task handler '" + 
					className.trim() + "' : " + e.getMessage() + 
					". Aborting...";
				Logger.getLogger(THIS_CLASS_NAME).severe(message);
				return;				
			} catch (InstantiationException e) {
				String message =
					"Couldn't construct the task handler '" + className.trim() + 
					"' : " + e.getMessage() + 
					". Does this task handler have a public default" + 
					"(no argument) constructor? Aborting..."; 
				Logger.getLogger(THIS_CLASS_NAME).severe(message);
				return;				
			} catch (IllegalAccessException e) {
				String message =
					"Couldn't construct the task handler '" + className.trim() + 
					"' : " + e.getMessage() + 
					". Aborting..."; 
				Logger.getLogger(THIS_CLASS_NAME).severe(message);
				return;				
			}
			
			//get the processing (e.g., "init") method for this object from the 
			// class
			Class[] initParamTypes = new Class[1];
			initParamTypes[0] = Configuration.class;
			Method initMethod = null;
			try {
				// getMethod finds only public methods, inherited ones included, and the parameter
				// type must be exactly Configuration. For example, init(Object) would not be
				// found.
				initMethod = handlerClass.getMethod(initMethodName, initParamTypes);
			} catch (SecurityException e) {
				String message =
					"Unable to retrieve the " + initMethodName + 
					"(Configuration) method " + 
					"for the handler class '" + className.trim() + 
					"' due to security exception: '" + e.getMessage(); 
				Logger.getLogger(THIS_CLASS_NAME).severe(message);
				return;	
			} catch (NoSuchMethodException e) {
				String message =
					"The handler class '" + className.trim() + 
					"' doesn't have the " + initMethodName +
					"(Configuration) method: " + e.getMessage() + 
					". Aborting..."; 
				Logger.getLogger(THIS_CLASS_NAME).severe(message);
				return;	
			}
			
			//initialize the task handler by invoking the appropriate "init" 
			// method 
			Object[] initArglist = new Object[1];
			initArglist[0] = config;
			try {
				// The same handler instance receives init, execute and reset, so state set up in
				// init is available to the later calls.
				initMethod.invoke(handler, initArglist);
			} catch (IllegalArgumentException e) {
				String message = 
					"The " + initMethodName + 
					" method for the task handler '" + className.trim() + 
					"' doesn't seem to accept " + 
					"Configuration parameter: " + e.getMessage();
				Logger.getLogger(THIS_CLASS_NAME).severe(message);
				return;	
			} catch (IllegalAccessException e) {
				String message = "Unable to find the " + initMethodName + 
				" method for the task handler '" + className.trim() + "': " +
				e.getMessage() + ". Is this method public?";
				Logger.getLogger(THIS_CLASS_NAME).severe(message);
				return;	
			} catch (InvocationTargetException e) {
				// The exception thrown by the handler is the cause of InvocationTargetException,
				// and its message is what gets logged.
				String message = "Initializing failed for the task '" + 
				config.getDescription() + "': " + e.getCause().getMessage();
				Logger.getLogger(THIS_CLASS_NAME).severe(message);
				Throwable cause = e.getCause();
				if (cause != null) {
					Logger.getLogger(THIS_CLASS_NAME).warning(
							"Caused by: " + e.getMessage());
					e.printStackTrace();
				}
				return;	
			}
			
			//get the processing (i.e., "execute") method for this object from the 
			// class
			Class[] executeParamTypes = new Class[0];
			Method processMethod = null;
			try {
				// The execute method must be public and take no parameters.
				processMethod = handlerClass.getMethod(executeMethodName, executeParamTypes);
			} catch (SecurityException e) {
				String message =
					"Unable to retrieve the " + executeMethodName + "() method " + 
					"for the handler class '" + className.trim() + 
					"' due to security exception: '" + e.getMessage(); 
				Logger.getLogger(THIS_CLASS_NAME).severe(message);
				return;	
			} catch (NoSuchMethodException e) {
				String message =
					"The handler class '" + className.trim() + 
					"' doesn't have the " + executeMethodName +
					"() method: " + e.getMessage() + 
					". Aborting..."; 
				Logger.getLogger(THIS_CLASS_NAME).severe(message);
				return;	
			}
			
			//execute the task processing method
			Object[] executeArglist = new Object[0];
			try {
				// Any return value is discarded. An exception thrown by the method arrives wrapped
				// in InvocationTargetException.
				processMethod.invoke(handler, executeArglist);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return;	
			} catch (IllegalAccessException e) {
				String message = 
					"Unable to find the process method for the task handler '" + 
					className.trim() + "': " + e.getMessage() +
					". Is this method public?";
				Logger.getLogger(THIS_CLASS_NAME).severe(message);
				return;	
			} catch (InvocationTargetException e) {
				String message = 
					"Execution failed for the task '" +
					config.getDescription() + "': " + e.getCause().getMessage();
				Logger.getLogger(THIS_CLASS_NAME).severe(message);
				Throwable cause = e.getCause();
				if (cause != null) {
					Logger.getLogger(THIS_CLASS_NAME).warning(
							"Caused by: " + e.getMessage());
					e.printStackTrace();
				}
				return;	
			}
			
			//reset the processor if needed
			//get the reset (e.g., "reset") method for this object from the 
			// class
			Class[] resetParamTypes = new Class[0];
			Method resetMethod = null;
			try {
				// A missing or inaccessible reset method only logs a warning and moves on to the
				// next task.
				resetMethod = handlerClass.getMethod(resetMethodName, resetParamTypes);
			} catch (SecurityException e) {
				String message =
					"Unable to retrieve the " + resetMethodName + "() method " + 
					"for the handler class '" + className.trim() + 
					"' due to security exception: '" + e.getMessage(); 
				Logger.getLogger(THIS_CLASS_NAME).warning(message);
				continue;
			} catch (NoSuchMethodException e) {
				String message =
					"The handler class '" + className.trim() + 
					"' doesn't have the " + resetMethodName +
					"() " + "method: " + e.getMessage() + 
					". Aborting..."; 
				Logger.getLogger(THIS_CLASS_NAME).warning(message);
				continue;
			}
			
			//reset the task processing method
			Object[] resetArglist = new Object[0];
			try {
				// Reset failures are logged but never stop the loop. The next iteration builds a
				// new handler, so handlers are not shared between tasks even when they name the
				// same class.
				resetMethod.invoke(handler, resetArglist);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				String message = 
					"Unable to find the reset method for the task handler '" + 
					className.trim() + "': " + e.getMessage() +
					". Is this method public?";
				Logger.getLogger(THIS_CLASS_NAME).warning(message);
			} catch (InvocationTargetException e) {
				String message = "Failed to reset the task handler '" + 
				className.trim() + "': " + e.getCause().getMessage();
				Logger.getLogger(THIS_CLASS_NAME).warning(message);
				Throwable cause = e.getCause();
				if (cause != null) {
					Logger.getLogger(THIS_CLASS_NAME).warning(
							"Caused by: " + e.getMessage());
					e.printStackTrace();
				}
			}
		}

	}
	
	/**
	 * Prints usage information for this utility.
	 */
	private static void printUsage() {
		// The argument is parsed as a URL, so the example uses a file: URL rather than a plain
		// path.
		System.out.println("Correct usage:");
		System.out.println(
				"    java dsg.util.config2.BatchTaskRunner " +
				"<full_path_to_the_xml_configurations_file>");
		System.out.println("For example:");
		System.out.println(
				"    java dsg.util.config2.BatchTaskRunner " +
				"file:/C:/configuration/config.xml");
	}
}
