/*
 * Adds six property types, for attachment count, attachments, pictures, icons, print user and
 * print time, to the kd.bos.entity.EntityItemTypes registry in a static initializer that runs
 * once, when the class is first initialized.
 */
package kd.svc;

import kd.bos.entity.property.AttachmentCountProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.IconProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.PrintTimeProp;
import kd.bos.entity.property.PrintUserProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EntityItemTypes {

    private static final Log LOGGER = LogFactory.getLog(EntityItemTypes.class);

    static {
        kd.bos.entity.EntityItemTypes.register(AttachmentCountProp.class);
        kd.bos.entity.EntityItemTypes.register(AttachmentProp.class);
        kd.bos.entity.EntityItemTypes.register(PictureProp.class);
        kd.bos.entity.EntityItemTypes.register(IconProp.class);
        kd.bos.entity.EntityItemTypes.register(PrintUserProp.class);
        kd.bos.entity.EntityItemTypes.register(PrintTimeProp.class);

    }

}
