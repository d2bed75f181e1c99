/*
 * Integer field editor for attachment-count fields, adding nothing beyond IntegerEdit and
 * IAttachmentCountEdit.
 */
package kd.bos.form.field;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.mservice.svc.attach.IAttachmentCountEdit;
import kd.bos.script.annotations.KSObject;

@KSObject
@DataEntityTypeAttribute(name="kd.bos.form.field.AttachmentCountEdit")
public class AttachmentCountEdit
  extends IntegerEdit
  implements IAttachmentCountEdit
{}
