/*
 * Date-time property whose applyDefaultValue has an empty body, so a call leaves the entity
 * unchanged instead of running the inherited default logic.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class PrintTimeProp extends DateTimeProp {
    public void applyDefaultValue(IDataModel model, DynamicObject dataEntity, int rowIndex) {

    }
}
