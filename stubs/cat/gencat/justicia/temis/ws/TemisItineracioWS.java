/*
 * Stand-in for the itineration web service of Temis, the courts' case system, which can't be had here.
 * It answers codiRetorn 0 when the requeriment has a Temis id and the two organs differ, else -1 with the data error in descRetorn.
 */
package cat.gencat.justicia.temis.ws;

import java.util.HashMap;

public class TemisItineracioWS {

	public HashMap<String, Object> itinerarRequeriment(Long idRequerimentTemis, String codiOrganOrigen, String codiOrganDesti) {
		HashMap<String, Object> retorn = new HashMap<String, Object>();
		if (idRequerimentTemis == null) {
			retorn.put("codiRetorn", -1);
			retorn.put("descRetorn", "El requeriment no té Id. Temis");
		} else if (codiOrganOrigen.equals(codiOrganDesti)) {
			retorn.put("codiRetorn", -1);
			retorn.put("descRetorn", "L'òrgan d'origen i el de destí són el mateix: " + codiOrganOrigen);
		} else {
			retorn.put("codiRetorn", 0);
			retorn.put("descRetorn", "Requeriment " + idRequerimentTemis + " itinerat de " + codiOrganOrigen + " a " + codiOrganDesti);
		}
		return retorn;
	}
}
