// Stand-in for the platform's user service: users are bos_user rows.
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {

	public static DynamicObject getCurrentUser(String userName) {
		return BusinessDataServiceHelper.loadSingleFromCache("bos_user", new QFilter[] {new QFilter("name", "=", userName)});
	}
}
