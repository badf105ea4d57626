/*
 * Mutable pair of an integer control code and an error description, read and written through plain
 * accessors.
 */
package cat.gencat.justicia.grp.model.co;

public class HelperRetorn {
	private Integer codiControl;
	private String descError;

	public Integer getCodiControl() {
		return codiControl;
	}

	public void setCodiControl(Integer codiControl) {
		this.codiControl = codiControl;
	}

	public String getDescError() {
		return descError;
	}

	public void setDescError(String descError) {
		this.descError = descError;
	}
}
