/*
 * Mirrors a GRPTBITINERACIONS_AUTOMATIQUES row for ItineracionsBO. Id, procedure number and units
 * are filled from the incoming XML at insert. The two units feed the organ-code lookup and the
 * requirement query, and state and description are written back by
 * modificarDadesItineracioAutomatica.
 */
package cat.gencat.justicia.grp.model.ext;

public class GrptbitineracionsAutomatiques {
	private Long idItineracio;
	private String numProcediment;
	private Integer idUnitatOrigen;
	private Integer idUnitatDesti;
	/**
	 * Stays null after insert even though the row itself is stored with "P".
	 */
	private String idEstatItineracio;
	private String descItineracio;

	public Long getIdItineracio() {
		return idItineracio;
	}

	public void setIdItineracio(Long idItineracio) {
		this.idItineracio = idItineracio;
	}

	public String getNumProcediment() {
		return numProcediment;
	}

	public void setNumProcediment(String numProcediment) {
		this.numProcediment = numProcediment;
	}

	public Integer getIdUnitatOrigen() {
		return idUnitatOrigen;
	}

	public void setIdUnitatOrigen(Integer idUnitatOrigen) {
		this.idUnitatOrigen = idUnitatOrigen;
	}

	public Integer getIdUnitatDesti() {
		return idUnitatDesti;
	}

	public void setIdUnitatDesti(Integer idUnitatDesti) {
		this.idUnitatDesti = idUnitatDesti;
	}

	public String getIdEstatItineracio() {
		return idEstatItineracio;
	}

	public void setIdEstatItineracio(String idEstatItineracio) {
		this.idEstatItineracio = idEstatItineracio;
	}

	public String getDescItineracio() {
		return descItineracio;
	}

	public void setDescItineracio(String descItineracio) {
		this.descItineracio = descItineracio;
	}
}
