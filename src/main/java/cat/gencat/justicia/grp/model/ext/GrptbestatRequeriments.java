package cat.gencat.justicia.grp.model.ext;

import java.io.Serializable;

public class GrptbestatRequeriments implements Serializable {
	private static final long serialVersionUID = 1L;
	private String idEstatRequeriment;

	public String getIdEstatRequeriment() {
		return idEstatRequeriment;
	}

	public void setIdEstatRequeriment(String idEstatRequeriment) {
		this.idEstatRequeriment = idEstatRequeriment;
	}
}
