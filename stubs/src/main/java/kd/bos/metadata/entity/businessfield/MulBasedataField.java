// Stand-in for the platform's multi-value base-data designer field: its rows live in its own table.
package kd.bos.metadata.entity.businessfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefProp;
import kd.bos.metadata.entity.commonfield.Field;

public abstract class MulBasedataField extends Field<MulBasedataProp> {

	private static final long serialVersionUID = 1L;

	private String tableName;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getBaseEntityId() {
		return null;
	}

	public List<RefProp> getRefProps() {
		return new ArrayList<>();
	}

	/** Puts the row type's properties on it. */
	protected void registerProperties(DynamicObjectType type) {
	}
}
