/*
 * Mirrors a GRPTBITINERACIONS_LOGS row. The id is set at insert, while the error code and
 * description are set on the object and stored by modificaItineracionsLog.
 */
package cat.gencat.justicia.grp.model.ext;

public class GrptbitineracionsLogs {
	private Long idPeticioItineracio;
	private Integer codiError;
	private String descError;

	public Long getIdPeticioItineracio() {
		return idPeticioItineracio;
	}

	public void setIdPeticioItineracio(Long idPeticioItineracio) {
		this.idPeticioItineracio = idPeticioItineracio;
	}

	public Integer getCodiError() {
		return codiError;
	}

	public void setCodiError(Integer codiError) {
		this.codiError = codiError;
	}

	public String getDescError() {
		return descError;
	}

	public void setDescError(String descError) {
		this.descError = descError;
	}
}
