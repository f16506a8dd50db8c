/*
 * Runs BatchTaskRunner.main on the tasks.xml resource beside this class. Recorder serves as the
 * task handler and records each call it gets in one static list. The assertion expects the first
 * task's init, execute and reset in that order, and nothing recorded after them.
 */
package mellalix.util.config;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BatchTaskRunnerTest {

	/** A task handler that records the calls it receives. */
	public static class Recorder {
		/**
		 * The list is shared by every Recorder the runner creates, so calls from all tasks land in
		 * one ordered list. It is never cleared.
		 */
		static final List<String> calls = new ArrayList<String>();
		private String label;

		public void init(Configuration config) {
			// The "label" parameter from the task's configuration prefixes every call recorded by
			// this instance.
			label = (String) config.getConfiguration("label").getValue();
			calls.add(label + ".init");
		}

		public void fail(Configuration config) throws ConfigException {
			// This method throws ConfigException before recording anything.
			throw new ConfigException("cannot start");
		}

		public void execute() {
			calls.add(label + ".execute");
		}

		public void reset() {
			calls.add(label + ".reset");
		}
	}

	@Test
	public void runsInitExecuteResetInOrderAndStopsWhenAnInitFails() {
		// getResource resolves "tasks.xml" against this class's package, and main receives the
		// resulting URL as text.
		BatchTaskRunner.main(new String[] {getClass().getResource("tasks.xml").toExternalForm()});
		assertEquals(Arrays.asList("first.init", "first.execute", "first.reset"), Recorder.calls);
	}
}
