/* Stand-in for the itineration web service of Temis, the courts' case system, which can't be had here. */
package cat.gencat.justicia.temis.ws;

import java.util.HashMap;

public class TemisItineracioWS {

	public HashMap<String, Object> itinerarRequeriment(Long idRequerimentTemis, String codiOrganOrigen, String codiOrganDesti) {
		HashMap<String, Object> retorn = new HashMap<String, Object>();
		retorn.put("codiRetorn", -1);
		if (idRequerimentTemis == null) {
			retorn.put("descRetorn", "El requeriment no té Id. Temis");
		} else if (codiOrganOrigen.equals(codiOrganDesti)) {
			retorn.put("descRetorn", "L'òrgan d'origen i el de destí són el mateix: " + codiOrganOrigen);
		} else {
			retorn.put("codiRetorn", 0);
		}
		return retorn;
	}
}
