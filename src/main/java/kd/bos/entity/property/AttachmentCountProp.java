/*
 * IntegerProp subtype registered under its own type name that adds no members, so it keeps all
 * integer-property behaviour.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.script.annotations.KSObject;

@KSObject
@DataEntityTypeAttribute(
    name = "kd.bos.entity.property.AttachmentCountProp"
)
public class AttachmentCountProp extends IntegerProp{

}
