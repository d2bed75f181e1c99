/*
 * Declares a date-time field whose runtime property is a PrintTimeProp and whose time-zone
 * conversion always uses the user's time zone; the constructor sets the inherited defValueType to
 * 0.
 */
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.PrintTimeProp;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.service.InteTimeZone;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class PrintTimeField extends DateTimeField {

    public PrintTimeField(){
        super.defValueType = 0;
    }

    /**
     * Returns the user time-zone value whatever else is configured on the field.
     */
    public int getTimeZoneTransType() {
        return InteTimeZone.TransType.UserTimeZone.getValue();
    }

    @Override
    public DateTimeProp createDynamicProperty(){
        return new PrintTimeProp();
    }

    public String getLock() {
        return "new,edit,view,submit,audit";
    }
}
