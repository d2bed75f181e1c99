// Stand-in for the platform's form configuration: a form's application and entity.
package kd.bos.form;

public class FormConfig {

	private final String appId;

	private final String entityTypeId;

	public FormConfig(String appId, String entityTypeId) {
		this.appId = appId;
		this.entityTypeId = entityTypeId;
	}

	public String getAppId() {
		return appId;
	}

	public String getEntityTypeId() {
		return entityTypeId;
	}
}
