// Stand-in for the platform's save service: writes entities through the store (insert or update by key).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class SaveServiceHelper {

	public static Object[] save(DynamicObject[] objs) {
		Store.save(objs);
		Object[] pks = new Object[objs.length];
		for (int i = 0; i < objs.length; i++) {
			pks[i] = objs[i].getPkValue();
		}
		return pks;
	}

	public static void update(DynamicObject obj) {
		Store.save(new DynamicObject[] {obj});
	}

	public static void update(DynamicObject[] objs) {
		Store.save(objs);
	}
}
