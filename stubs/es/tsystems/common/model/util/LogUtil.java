/* Stand-in for an outside logging library, which can't be had here: one line to standard error a call. */
package es.tsystems.common.model.util;

import java.util.Arrays;

/**
 * Prints each call as one standard-error line with its level and the origin's class, plus stack
 * traces of any throwables.
 */
public final class LogUtil {
	public static void debug(String missatge) {
		escriure("DEBUG", null, new Object[]{missatge});
	}

	public static void debug(Object origen, Object[] missatges) {
		escriure("DEBUG", origen, missatges);
	}

	public static void info(Object origen, Object[] missatges) {
		escriure("INFO", origen, missatges);
	}

	public static void error(Object origen, Object[] missatges) {
		escriure("ERROR", origen, missatges);
	}

	public static void printaException(Throwable e) {
		escriure("ERROR", null, new Object[]{e});
	}

	private static void escriure(String nivell, Object origen, Object[] missatges) {
		String classe = origen != null ? origen.getClass().getName() : new Throwable().getStackTrace()[2].getClassName();
		System.err.println(nivell + " " + classe + " - " + Arrays.asList(missatges));
		for (Object missatge : missatges) {
			if (missatge instanceof Throwable) {
				((Throwable) missatge).printStackTrace();
			}
		}
	}
}
