/*
 * User property whose script-visible applyDefaultValue does nothing, so it replaces the inherited
 * behaviour and writes no default value to the entity.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.script.annotations.KSMethod;

public class PrintUserProp extends UserProp {
    @KSMethod
    public void applyDefaultValue(IDataModel model, DynamicObject dataEntity, int rowIndex) {

    }
}
