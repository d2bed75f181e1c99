// Stand-in for the platform's form metadata: a form's key, application, entity metadata, plugins and control designer items.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.entity.EntityMetadata;

public class FormMetadata extends AbstractMetadata {

	private static final long serialVersionUID = 1L;

	private final List<ControlAp<?>> items = new ArrayList<>();

	private final List<Plugin> plugins = new ArrayList<>();

	private EntityMetadata entityMetadata;

	private String appId;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	/** The id of the form's entity metadata. */
	public String getEntityId() {
		return entityMetadata == null ? null : entityMetadata.getId();
	}

	public EntityMetadata getEntityMetadata() {
		return entityMetadata;
	}

	public void setEntityMetadata(EntityMetadata entityMetadata) {
		this.entityMetadata = entityMetadata;
	}

	public List<Plugin> getPlugins() {
		return plugins;
	}

	public List<ControlAp<?>> getItems() {
		return items;
	}
}
