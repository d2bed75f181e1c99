// Stand-in for the platform's list column designer metadata: the field it shows and its look; properties may be set from a map of designer values.
package kd.bos.metadata.list;

import java.lang.reflect.Method;
import java.util.Map;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.list.ListColumn;
import kd.bos.metadata.form.ControlAp;

public class ListColumnAp extends ControlAp<ListColumn> {

	private static final long serialVersionUID = 1L;

	private String listFieldId;

	private String radius;

	public String getListFieldId() {
		return listFieldId;
	}

	public void setListFieldId(String listFieldId) {
		this.listFieldId = listFieldId;
	}

	public String getRadius() {
		return radius;
	}

	public void setRadius(String radius) {
		this.radius = radius;
	}

	/** Sets each designer value through the setter of its name. */
	public void setProperties(Map<String, Object> props) {
		for (Map.Entry<String, Object> prop : props.entrySet()) {
			for (Method setter : getClass().getMethods()) {
				if (setter.getName().equalsIgnoreCase("set" + prop.getKey()) && setter.getParameterCount() == 1) {
					try {
						setter.invoke(this, TypeUtils.cast(prop.getValue(), setter.getParameterTypes()[0], ParserConfig.getGlobalInstance()));
					} catch (ReflectiveOperationException e) {
						throw new IllegalArgumentException(prop.getKey(), e);
					}
				}
			}
		}
	}

	@Override
	protected ListColumn createRuntimeControl() {
		return new ListColumn();
	}

	/** Copies the designer values that the runtime column keeps. */
	protected void setRuntimeSimpleProperties(ListColumn column) {
		column.setListFieldKey(listFieldId);
	}

	@Override
	public ListColumn buildRuntimeControl() {
		ListColumn column = super.buildRuntimeControl();
		setRuntimeSimpleProperties(column);
		return column;
	}
}
