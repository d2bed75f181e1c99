/*
 * Declares a user field whose runtime property is a PrintUserProp. The constructor sets
 * defValueType to 0, no default-value object is built, and both editors are taken unchanged from
 * UserField.
 */
package kd.bos.metadata.entity.businessfield;

import java.util.Map;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldDefValue;
import kd.bos.entity.property.PrintUserProp;
import kd.bos.form.field.FieldEdit;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class PrintUserField extends UserField{

    public PrintUserField(){
        super.defValueType = 0;
    }

    @Override
    protected FieldEdit createServerEditor() {
        return super.createServerEditor();
    }

    @Override
    protected BasedataProp createDynamicProperty(){
        return new PrintUserProp();
    }

    @Override
    public Map<String, Object> createEditor() {
        return super.createEditor();
    }

    /**
     * Returns a fixed comma-separated list of five states, the same list as PrintTimeField.
     */
    public String getLock() {
        return "new,edit,view,submit,audit";
    }

    /**
     * Always returns null instead of a FieldDefValue built from the field's settings.
     */
    protected FieldDefValue buildFieldDefValue(){
        return null;
    }
}
