/*
 * Checks how the icon field and the icon, picture, avatar and card picture list columns turn their
 * settings into properties, editors and runtime columns. The icon field's binding value splits the
 * stored text at commas. Column builders resolve their list field against the demo bill's entity
 * type. A last test confirms every listed control and property class name resolves through the
 * type registries.
 */
package kd.bos.list;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.column.IconColumnDesc;
import kd.bos.entity.property.IconProp;
import kd.bos.form.BindingContext;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.IconEdit;
import kd.bos.metadata.entity.commonfield.IconField;
import kd.bos.metadata.list.AvatarListColumnAp;
import kd.bos.metadata.list.CardPictureListColumnAp;
import kd.bos.metadata.list.IconListColumnAp;
import kd.bos.metadata.list.PictureListColumnAp;
import kd.bos.stub.FormView;
import kd.bos.stub.Forms;
import kd.bos.stub.Host;

class ListColumnsAndIconsTest {

    /**
     * Boots the stub host once, because the entity metadata cache and forms used below come from
     * it.
     */
    @BeforeAll
    static void boot() {
        Host.boot();
    }

    /**
     * Loads the demo bill's main entity type from the metadata cache; createColumn needs it to
     * find the field named by the column's list field id.
     */
    private static MainEntityType bill() {
        return EntityMetadataCache.getDataEntityType(Host.DEMO_BILL);
    }

    @Test
    void iconFieldGivesItsPropertyEditorAndColumn() {
        IconField field = new IconField();
        field.setKey("ic");
        field.setImageZoom(true);
        IconProp prop = field.buildDynamicProperty();
        // The column description takes its key from the ListField, "col", not from the field key
        // "ic".
        IconColumnDesc desc = (IconColumnDesc) prop.getListColumnDesc(new ListField("col", prop));
        assertEquals("col", desc.getKey());
        assertEquals(Arrays.asList("icon", true), Arrays.asList(field.createEditor().get("type"), field.createEditor().get("imageZoom")));
        assertEquals("IconListColumnAp", field.createEntityTreeNode().get("Type"));
        assertInstanceOf(IconEdit.class, field.buildServerEditor());

        FormView view = Forms.open(Host.DEMO_BILL);
        IconEdit icon = view.getControl("iconfield");
        view.getModel().setValue("iconfield", "star,moon");
        // The stored text "star,moon" is split at commas into an array for the client, while a
        // null value binds as null rather than as an empty array.
        assertArrayEquals(new String[] {"star", "moon"}, (Object[]) icon.getBindingValue(new BindingContext(view.getModel().getDataEntity(), 0)));
        view.getModel().setValue("iconfield", null);
        assertNull(icon.getBindingValue(new BindingContext(view.getModel().getDataEntity(), 0)));
        List<String> heard = new ArrayList<>();
        icon.addClickListener(new ClickListener() {
            @Override
            public void click(ClickEvent evt) {
                heard.add("click");
            }
        });
        icon.click();
        assertEquals(List.of("click"), heard);

        IconListColumnAp ap = new IconListColumnAp();
        ap.setKey("iconcol");
        ap.setListFieldId("iconfield");
        // Radius turns into the "rd" key and the text "true" for ImageZoom into a Boolean in the
        // item map; dataIndex is the list field id.
        ap.setProperties(Map.of("Radius", "50%", "ImageZoom", "true"));
        Map<String, Object> column = ap.buildRuntimeControl().createColumn(bill());
        assertEquals("iconfield", column.get("dataIndex"));
        assertEquals(Map.of("type", "icon", "rd", "50%", "imageZoom", true), column.get("item"));
    }

    @Test
    void pictureColumnsCarryThePictureFieldsImages() {
        PictureListColumnAp ap = new PictureListColumnAp();
        ap.setKey("piccol");
        ap.setListFieldId("picture");
        // Radius maps to rd and DefaultShowPictureList to defaultpic; bgik and dik are not set
        // here and come out as bg.png and default.png, and lip stays false.
        ap.setProperties(Map.of("Radius", "4px", "DefaultShowPictureList", "none.png"));
        ListColumn runtime = ap.buildRuntimeControl();
        Map<String, Object> column = runtime.createColumn(bill());
        Map<?, ?> editor = (Map<?, ?>) column.get("editor");
        assertEquals(Arrays.asList("picture", "4px", "none.png", "bg.png", "default.png", false),
                Arrays.asList(editor.get("type"), editor.get("rd"), editor.get("defaultpic"), editor.get("bgik"), editor.get("dik"), editor.get("lip")));
        // A picture column is neither filterable nor sortable by default, and
        // setColumnFilter(true) turns filtering on in a newly built runtime column.
        assertEquals(false, column.get("filter"));
        assertEquals(false, column.get("sort"));
        ap.setColumnFilter(true);
        assertEquals(true, ap.buildRuntimeControl().createColumn(bill()).get("filter"));
        assertInstanceOf(AvatarListColumn.class, new AvatarListColumnAp().buildRuntimeControl());

        CardPictureListColumnAp card = new CardPictureListColumnAp();
        card.setKey("card");
        card.setListFieldId("picture");
        card.setListLockPreview(true);
        // The card column needs the form metadata to find its picture field; lip follows
        // setListLockPreview, while the unset radius and default picture come back null.
        card.setFormMetadata(Forms.get(Host.DEMO_BILL));
        Map<String, Object> ctl = card.createControl();
        assertEquals(Arrays.asList("cardfield", "picture"), Arrays.asList(ctl.get("type"), ctl.get("dataIndex")));
        assertEquals(Map.of("dik", "default.png", "bgik", "bg.png", "lip", true, "type", "picture", "rd", "", "defaultpic", ""),
                replaceNulls((Map<String, Object>) ctl.get("editor")));
        assertInstanceOf(PictureListColumn.class, card.buildRuntimeControl());
    }

    /**
     * Replaces null values with "" in place and returns the same map, so the argument must be
     * mutable; this lets the expected side use Map.of, which rejects null values.
     */
    private static Map<String, Object> replaceNulls(Map<String, Object> map) {
        map.replaceAll((k, v) -> v == null ? "" : v);
        return map;
    }

    @Test
    void theModuleRegistersEveryControlAndPropertyByTypeName() {
        for (String control : new String[] {"kd.bos.form.control.AttachmentPanel", "kd.bos.form.field.AttachmentEdit", "kd.bos.form.control.Icon",
            "kd.bos.form.control.Image", "kd.bos.form.control.ImageList", "kd.bos.form.field.PictureEdit", "kd.bos.form.field.IconEdit",
            "kd.bos.list.PictureListColumn", "kd.bos.list.IconListColumn", "kd.bos.list.AvatarListColumn", "kd.bos.form.field.AttachmentCountEdit",
            "kd.bos.form.mcontrol.mobtable.tablecolumn.AttachmentMobTableColumn", "kd.svc.control.AppNavigationMenu",
            "kd.svc.control.HomePageSideBar", "kd.svc.control.ThemeEditor", "kd.svc.control.ThemeOperationBar"}) {
            // Each class name must resolve to a registered control whose simple name is the last
            // dotted segment, so kd.svc.control.ThemeEditor must give ThemeEditor.
            assertEquals(control.substring(control.lastIndexOf('.') + 1), kd.bos.form.ControlTypes.getControlType(control).getSimpleName());
        }
        for (String property : new String[] {"kd.bos.entity.property.AttachmentCountProp", "kd.bos.entity.property.AttachmentProp",
            "kd.bos.entity.property.PictureProp", "kd.bos.entity.property.IconProp", "kd.bos.entity.property.PrintUserProp",
            "kd.bos.entity.property.PrintTimeProp"}) {
            // Property types are checked by full class name, so a type registered under another
            // package fails here.
            assertEquals(property, kd.bos.entity.EntityItemTypes.getEntityItemType(property).getName());
        }
    }
}
