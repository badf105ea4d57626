/*
 * Carries just a document row id, which later updates use to address that row.
 */
package cat.gencat.justicia.grp.model.ext;

public class GrptbdocumentsTramits {
	private Long idDocument;

	public Long getIdDocument() {
		return idDocument;
	}

	public void setIdDocument(Long idDocument) {
		this.idDocument = idDocument;
	}
}
