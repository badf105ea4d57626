/*
 * Serializable holder of a requirement state code, filled by ItineracionsBO's row mapper from
 * ID_ESTAT_REQUERIMENT.
 */
package cat.gencat.justicia.grp.model.ext;

import java.io.Serializable;

public class GrptbestatRequeriments implements Serializable {
	private String idEstatRequeriment;

	public String getIdEstatRequeriment() {
		return idEstatRequeriment;
	}

	public void setIdEstatRequeriment(String idEstatRequeriment) {
		this.idEstatRequeriment = idEstatRequeriment;
	}
}
