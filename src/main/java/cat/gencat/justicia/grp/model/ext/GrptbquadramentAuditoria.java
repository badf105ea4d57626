/*
 * Carries one reconciliation run between the steps of QuadreRequerimentsBO. Id, file path and
 * state come from the table, and fitxer holds the bytes read from that path. resultat collects the
 * summary or error text that is later saved as a document, written back and mailed.
 */
package cat.gencat.justicia.grp.model.ext;

public class GrptbquadramentAuditoria {
	private Integer idQuadrament;
	private String nomFitxer;
	private String idEstat;
	private byte[] fitxer;
	private String resultat;

	public Integer getIdQuadrament() {
		return idQuadrament;
	}

	public void setIdQuadrament(Integer idQuadrament) {
		this.idQuadrament = idQuadrament;
	}

	public String getNomFitxer() {
		return nomFitxer;
	}

	public void setNomFitxer(String nomFitxer) {
		this.nomFitxer = nomFitxer;
	}

	public String getIdEstat() {
		return idEstat;
	}

	public void setIdEstat(String idEstat) {
		this.idEstat = idEstat;
	}

	public byte[] getFitxer() {
		return fitxer;
	}

	public void setFitxer(byte[] fitxer) {
		this.fitxer = fitxer;
	}

	public String getResultat() {
		return resultat;
	}

	public void setResultat(String resultat) {
		this.resultat = resultat;
	}
}
