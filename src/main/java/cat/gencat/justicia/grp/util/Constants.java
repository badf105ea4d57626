/*
 * Integer error codes for CODI_ERROR; the tests expect DOC_MOV after a failed move and
 * AUTO_CODI_ERROR_DADES or DESCONEGUT after automatic failures.
 */
package cat.gencat.justicia.grp.util;

public final class Constants {
	public static final Integer ITINERACIO_ERROR_DOC_MOV = 2;
	public static final Integer ITINERACIO_ERROR_DOC_RESTA = 3;
	public static final Integer ITINERACIO_AUTO_CODI_ERROR_DADES = 8;
	public static final Integer ITINERACIO_AUTO_CODI_ERROR_DESCONEGUT = 9;
}
