package gov.va.research.v3nlp.common.util;

/**
 * Small helpers shared by the v3NLP classes.
 */
public class Util {

	/**
	 * getCallerClass throws unless the walker retains class references.
	 */
	private static final StackWalker WALKER =
			StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

	/**
	 * Returns the class whose code called this method, so a static logger can be named after the
	 * class that declares it without repeating its name.
	 */
	public static Class<?> getRuntimeClass() {
		return WALKER.getCallerClass();
	}
}
