/*
 * Holds only a static initializer that adds sixteen control and list-column classes to
 * kd.bos.form.ControlTypes: the platform attachment, image, icon and picture types first, then
 * this module's own navigation, side-bar and theme controls from kd.svc.control.
 */
package kd.svc;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Icon;
import kd.bos.form.control.Image;
import kd.bos.form.control.ImageList;
import kd.bos.form.field.AttachmentCountEdit;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.field.IconEdit;
import kd.bos.form.field.PictureEdit;
import kd.bos.form.mcontrol.mobtable.tablecolumn.AttachmentMobTableColumn;
import kd.bos.list.AvatarListColumn;
import kd.bos.list.IconListColumn;
import kd.bos.list.PictureListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.script.annotations.KSObject;
import kd.svc.control.AppNavigationMenu;
import kd.svc.control.HomePageSideBar;
import kd.svc.control.ThemeEditor;
import kd.svc.control.ThemeOperationBar;

/**
 * The static block registers the attachment, picture and icon controls and list columns, and the
 * home-page controls, with the form control type registry once, when this class is first loaded.
 */
@KSObject
public class ControlTypes {

    private static final Log log = LogFactory.getLog(ControlTypes.class);

    static {

        // These calls run once, when the JVM first initializes this class; nothing else in the
        // class triggers them, so these types are added only after something loads it.
        kd.bos.form.ControlTypes.register(AttachmentPanel.class);
        kd.bos.form.ControlTypes.register(AttachmentEdit.class);
        kd.bos.form.ControlTypes.register(Icon.class);
        kd.bos.form.ControlTypes.register(Image.class);
        kd.bos.form.ControlTypes.register(ImageList.class);

        kd.bos.form.ControlTypes.register(PictureEdit.class);
        kd.bos.form.ControlTypes.register(IconEdit.class);
        kd.bos.form.ControlTypes.register(PictureListColumn.class);
        kd.bos.form.ControlTypes.register(IconListColumn.class);
        kd.bos.form.ControlTypes.register(AvatarListColumn.class);
        kd.bos.form.ControlTypes.register(AttachmentCountEdit.class);
        kd.bos.form.ControlTypes.register(AttachmentMobTableColumn.class);
        kd.bos.form.ControlTypes.register(AppNavigationMenu.class);
        kd.bos.form.ControlTypes.register(HomePageSideBar.class);
        kd.bos.form.ControlTypes.register(ThemeEditor.class);
        kd.bos.form.ControlTypes.register(ThemeOperationBar.class);

    }

    /**
     * The private constructor keeps the class from being instantiated; it exists only for its
     * static block.
     */
    private ControlTypes() {
    }
}
