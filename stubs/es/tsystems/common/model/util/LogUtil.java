/*
 * Stand-in for LogUtil of the outside logging library es.tsystems.common, which can't be had here.
 * Each call writes one line to standard error with its level and the caller's class; a Throwable is followed by its stack trace.
 */
package es.tsystems.common.model.util;

public final class LogUtil {
	private LogUtil() {
	}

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
		StringBuilder linia = new StringBuilder(nivell).append(' ').append(classe).append(" -");
		for (Object missatge : missatges) {
			linia.append(' ').append(missatge);
		}
		System.err.println(linia);
		for (Object missatge : missatges) {
			if (missatge instanceof Throwable) {
				((Throwable) missatge).printStackTrace();
			}
		}
	}
}
