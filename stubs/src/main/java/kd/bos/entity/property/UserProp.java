// Stand-in for the platform's user property: a reference to a bos_user row; a new row takes the current user.
package kd.bos.entity.property;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserProp extends BasedataProp {

	private static final long serialVersionUID = 1L;

	public UserProp() {
		setBaseEntityId("bos_user");
	}

	@Override
	public void applyDefaultValue(IDataModel model, DynamicObject dataEntity, int rowIndex) {
		setValueFast(dataEntity, BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user"));
	}
}
