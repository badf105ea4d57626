/*
 * Serializable bean carrying one Temis itineration request. Being Serializable lets the tests send
 * it as a JMS object message, and its nested requirement and state types are Serializable too, as
 * Java serialization of the whole graph requires. ContenidorMDB can also rebuild one from an
 * XMLDecoder file, which fills it through these setters.
 */
package cat.gencat.justicia.grp.model.co;

import java.io.Serializable;

import cat.gencat.justicia.grp.model.ext.Grptbrequeriments;

public class ItineracioRequeriments implements Serializable {
	/**
	 * Key of the GRPTBITINERACIONS_LOGS row whose outcome is checked; the test uses the old
	 * requirement id plus 500, so 101 gives 601.
	 */
	private Long idPeticioItineracio;
	private Long idRequerimentTemisAntic;
	private String idUnitatAntic;
	private String codiUsuariTemis;
	private String codiIdioma;
	/**
	 * Defaults to false. Matches the flag and text pair taken by
	 * ItineracionsBO.crearReportItineracio, which adds the text after a blank line only when the
	 * flag is true.
	 */
	private boolean indOficiItineracioEsborrada;
	private String itineracioEsborrada;
	/**
	 * Destination requirement: docRealitzarItineracioReqMoureDocs moves documents to its id and
	 * realitzarItineracioReqGenerarNouDoc links the new letter row to it.
	 */
	private Grptbrequeriments grptbrequeriments;
	/**
	 * Documents are moved away from this requirement's id.
	 */
	private Grptbrequeriments requerimentOrigen;
	private Grptbrequeriments requerimentGRP;

	public Long getIdPeticioItineracio() {
		return idPeticioItineracio;
	}

	public void setIdPeticioItineracio(Long idPeticioItineracio) {
		this.idPeticioItineracio = idPeticioItineracio;
	}

	public Long getIdRequerimentTemisAntic() {
		return idRequerimentTemisAntic;
	}

	public void setIdRequerimentTemisAntic(Long idRequerimentTemisAntic) {
		this.idRequerimentTemisAntic = idRequerimentTemisAntic;
	}

	public String getIdUnitatAntic() {
		return idUnitatAntic;
	}

	public void setIdUnitatAntic(String idUnitatAntic) {
		this.idUnitatAntic = idUnitatAntic;
	}

	public String getCodiUsuariTemis() {
		return codiUsuariTemis;
	}

	public void setCodiUsuariTemis(String codiUsuariTemis) {
		this.codiUsuariTemis = codiUsuariTemis;
	}

	public String getCodiIdioma() {
		return codiIdioma;
	}

	public void setCodiIdioma(String codiIdioma) {
		this.codiIdioma = codiIdioma;
	}

	public boolean isIndOficiItineracioEsborrada() {
		return indOficiItineracioEsborrada;
	}

	public void setIndOficiItineracioEsborrada(boolean indOficiItineracioEsborrada) {
		this.indOficiItineracioEsborrada = indOficiItineracioEsborrada;
	}

	public String getItineracioEsborrada() {
		return itineracioEsborrada;
	}

	public void setItineracioEsborrada(String itineracioEsborrada) {
		this.itineracioEsborrada = itineracioEsborrada;
	}

	public Grptbrequeriments getGrptbrequeriments() {
		return grptbrequeriments;
	}

	public void setGrptbrequeriments(Grptbrequeriments grptbrequeriments) {
		this.grptbrequeriments = grptbrequeriments;
	}

	public Grptbrequeriments getRequerimentOrigen() {
		return requerimentOrigen;
	}

	public void setRequerimentOrigen(Grptbrequeriments requerimentOrigen) {
		this.requerimentOrigen = requerimentOrigen;
	}

	public Grptbrequeriments getRequerimentGRP() {
		return requerimentGRP;
	}

	public void setRequerimentGRP(Grptbrequeriments requerimentGRP) {
		this.requerimentGRP = requerimentGRP;
	}
}
