/*
 * A picture list column registered under its own data entity type name, adding no behaviour of its
 * own.
 */
package kd.bos.list;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.script.annotations.KSObject;

@KSObject
@DataEntityTypeAttribute(name = "kd.bos.list.AvatarListColumn")
public class AvatarListColumn extends PictureListColumn {
}
