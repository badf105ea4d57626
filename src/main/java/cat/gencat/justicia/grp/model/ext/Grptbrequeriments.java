/*
 * Serializable requirement row with GRP id, Temis id, unit and nested state. BeanPropertyRowMapper
 * fills the flat fields by column name, but the nested state is only set by the custom mapper in
 * ItineracionsBO. The Temis id is what the web-service call receives.
 */
package cat.gencat.justicia.grp.model.ext;

import java.io.Serializable;

public class Grptbrequeriments implements Serializable {
	private Long idRequeriment;
	private Long idRequerimentTemis;
	private Integer idUnitat;
	private GrptbestatRequeriments grptbestatRequeriments;

	public Long getIdRequeriment() {
		return idRequeriment;
	}

	public void setIdRequeriment(Long idRequeriment) {
		this.idRequeriment = idRequeriment;
	}

	public Long getIdRequerimentTemis() {
		return idRequerimentTemis;
	}

	public void setIdRequerimentTemis(Long idRequerimentTemis) {
		this.idRequerimentTemis = idRequerimentTemis;
	}

	public Integer getIdUnitat() {
		return idUnitat;
	}

	public void setIdUnitat(Integer idUnitat) {
		this.idUnitat = idUnitat;
	}

	public GrptbestatRequeriments getGrptbestatRequeriments() {
		return grptbestatRequeriments;
	}

	public void setGrptbestatRequeriments(GrptbestatRequeriments grptbestatRequeriments) {
		this.grptbestatRequeriments = grptbestatRequeriments;
	}
}
