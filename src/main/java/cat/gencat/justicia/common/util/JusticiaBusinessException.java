/*
 * Checked exception built from either a message or a wrapped cause; the business classes throw it
 * when a step fails.
 */
package cat.gencat.justicia.common.util;

public class JusticiaBusinessException extends Exception {
	private static final long serialVersionUID = 1L;

	public JusticiaBusinessException(String missatge) {
		super(missatge);
	}

	public JusticiaBusinessException(Throwable causa) {
		super(causa);
	}
}
