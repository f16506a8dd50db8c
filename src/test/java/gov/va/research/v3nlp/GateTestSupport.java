package gov.va.research.v3nlp;

import gate.Gate;
import gate.creole.Plugin;

import java.io.File;

/**
 * Starts GATE Embedded once per test JVM and loads the project's CREOLE folder.
 */
public class GateTestSupport {

	/**
	 * Both flags are read and written only inside the synchronized methods, under the class lock.
	 */
	private static boolean loaded = false;

	private static boolean annieLoaded = false;

	public static synchronized void init() throws Exception {
		if (loaded) {
			return;
		}
		// Another caller may already have started GATE. In that case only the CREOLE folder is
		// registered.
		if (!Gate.isInitialised()) {
			// Sandbox mode must be set before init so GATE reads no user or site configuration.
			Gate.runInSandbox(true);
			Gate.init();
		}
		Gate.getCreoleRegister().registerPlugin(new Plugin.Directory(new File("creole").toURI().toURL()));
		loaded = true;
	}

	/**
	 * Loads ANNIE (Token and Sentence annotations) once, after init().
	 */
	public static synchronized void loadAnnie() throws Exception {
		// Registering ANNIE needs a running GATE, so init comes first.
		init();
		if (!annieLoaded) {
			Gate.getCreoleRegister().registerPlugin(new Plugin.Maven("uk.ac.gate.plugins", "annie", "9.0"));
			annieLoaded = true;
		}
	}
}
