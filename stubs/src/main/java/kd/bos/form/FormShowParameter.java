// Stand-in for the platform's form show parameter: which form to open and with what.
package kd.bos.form;

public class FormShowParameter {

	private String formId;

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}
}
