/*
 * Declares an integer field whose runtime property is an AttachmentCountProp and whose server
 * editor is an AttachmentCountEdit. The constructor turns off copying through the field's
 * features.
 */
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.AttachmentCountProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.field.AttachmentCountEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.mservice.svc.attach.IAttachmentCountField;

public class AttachmentCountField extends IntegerField implements IAttachmentCountField {

    public AttachmentCountField() {
        this.getFeatures().setCopyable(false);
    }

    @Override
    protected DecimalProp createDynamicProperty() {
        return new AttachmentCountProp();
    }

    protected FieldEdit createServerEditor() {
        return new AttachmentCountEdit();
    }

    /**
     * Returns the same fixed list of five states as the print fields, in the same order.
     */
    public String getLock() {
        return "new,edit,view,submit,audit";
    }

}
