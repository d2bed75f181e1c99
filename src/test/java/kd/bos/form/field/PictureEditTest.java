/*
 * Exercises the picture field and the image list control against a booted stub host by driving the
 * controls directly on demo bill forms. Results are then checked in the model, the page cache, the
 * image file service, the mapping table and the client actions. The static helpers upload small
 * files, read the bill-file mapping rows and the attachment op-log type, and fetch the newest
 * client action. Host.boot must run before any test, because every test opens forms or touches the
 * database and file service through that host.
 */
package kd.bos.form.field;

import static kd.bos.stub.TestData.call;
import static kd.bos.stub.TestData.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.PictureProp;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.BindingContext;
import kd.bos.form.control.ImageList;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.form.control.ImageListAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;

class PictureEditTest {

    /**
     * Runs once for the whole class, before any test, so the stub host is ready when the first
     * test opens a form or queries a table.
     */
    @BeforeAll
    static void boot() {
        Host.boot();
    }

    /**
     * Uploads a fixed three-byte body under the given path and returns the path the image file
     * service reports; tests use this returned value, not the input, for later lookups.
     */
    private static String image(String path) {
        return FileServiceFactory.getImageFileService().upload(new FileItem("p", path, new ByteArrayInputStream(new byte[] {1, 2, 3})));
    }

    /**
     * Lists each mapping row stored for the path as "type:fieldkey" in query order, so a picture
     * field upload reads as "image:picture"; a path with no mapping gives an empty list.
     */
    private static List<String> mappings(String path) {
        return DB.query(DBRoute.base, "select ftype, ffieldkey from t_bas_billfilemapping where fpath = ?",
                new SqlParameter[] {new SqlParameter("fpath", 12, path)}, rs -> {
                    List<String> rows = new ArrayList<>();
                    while (rs.next()) {
                        rows.add(rs.getString(1) + ":" + rs.getString(2));
                    }
                    return rows;
                });
    }

    /**
     * Reads only the first op-log row matching the file name, so the test assumes the operation
     * under check has already written one.
     */
    private static String opType(String fileName) {
        return BusinessDataServiceHelper.load("bos_attachment_oplog", null, new QFilter[] {new QFilter("FILENAME", "=", fileName)})[0]
                .getString("OPTYPE");
    }

    /**
     * Returns the newest action the view queued for the client, so callers must read it right
     * after the control call they are checking; on an empty action list size()-1 is -1 and get
     * throws.
     */
    private static Map<String, Object> last(FormView view) {
        List<Map<String, Object>> actions = view.getClient().getActions();
        return actions.get(actions.size() - 1);
    }

    @Test
    void pictureFieldGivesItsPropertyEditorAndTreeNodes() {
        PictureField field = new PictureField();
        field.setKey("pic");
        field.setMaxImgSize(2);
        field.setAllowCropper(true);
        field.setCropperProportion("1:1");
        PictureProp prop = field.buildDynamicProperty();
        // Checks the client type, the max image size carried over from setMaxImgSize(2) and the db
        // type in one list, so a single mismatch shows all three values.
        assertEquals(Arrays.asList("picture", 2, -9), Arrays.asList(prop.getClientType(), prop.getMaxImgSize(), prop.getDbType()));
        Map<String, Object> editor = field.createEditor();
        assertEquals(Arrays.asList("picture", true, false, "1:1", true), Arrays.asList(editor.get("type"), editor.get("lp"),
                editor.get("lockPreview"), editor.get("cropperProportion"), editor.get("allowcropper")));
        // With no thumbnail settings on the field, the editor map leaves out the thumbparam key
        // altogether.
        assertFalse(editor.containsKey("thumbparam"));
        assertEquals("PictureListColumnAp", field.createEntityTreeNode().get("Type"));
        assertEquals(255, field.getFieldLen());
        assertInstanceOf(PictureEdit.class, field.buildServerEditor());
        // The tree node type depends on the entity that owns the property: under bos_user it
        // becomes an avatar column, while a property under demo_bill keeps the picture column.
        DynamicObjectType users = new DynamicObjectType("bos_user");
        users.addProperty(prop);
        assertEquals("AvatarListColumnAp", prop.createEntityTreeNode(null).get("Type"));
        DynamicObjectType bills = new DynamicObjectType("demo_bill");
        // A second property is built here because prop already belongs to the user type.
        PictureProp other = field.buildDynamicProperty();
        bills.addProperty(other);
        assertEquals("PictureListColumnAp", other.createEntityTreeNode(null).get("Type"));
    }

    @Test
    void uploadedPicturesAreSetMappedAndReported() {
        FormView view = open(Host.DEMO_BILL, null).getView();
        PictureEdit picture = view.getControl("picture");
        // Two uploads are announced before either finishes; each uploadResult takes its uid out of
        // the list cached under "UploadingImg:" plus the page id, leaving ["img-2"] after the
        // first, and the key is dropped once the list is empty.
        picture.beforeUpload(new ArrayList<>(List.of(Map.of("uid", "img-1"), Map.of("uid", "img-2"))));
        picture.uploadResult(new ArrayList<>(List.of(Map.of("uid", "img-1"))));
        assertEquals("[\"img-2\"]", view.getPageCache().get("UploadingImg:" + view.getPageId()));
        picture.uploadResult(new ArrayList<>(List.of(Map.of("uid", "img-2"))));
        assertNull(view.getPageCache().get("UploadingImg:" + view.getPageId()));

        String path = image("/demo/img/photo.png");
        // Posting back the uploaded path sets the model value, writes an op-log row for the file
        // name and a mapping row of type image for field key picture.
        picture.postBack(path, -1, -1);
        assertEquals(path, view.getModel().getValue("picture"));
        assertEquals("1", opType("photo.png"));
        assertEquals(path, picture.getBindingValue(new BindingContext(view.getModel().getDataEntity(), 0)));
        assertEquals(List.of("image:picture"), mappings(path));
        // The thumbnail URL puts "_thumbnails_small" before the extension: /demo/img/photo.png
        // gives /demo/img/photo_thumbnails_small.png under the key "small".
        assertEquals(Map.of("small", "/demo/img/photo_thumbnails_small.png"), picture.getThumbnailsURLs());
        view.getModel().setValue("picture", "/demo/img/photo_thumbnails_small.png");
        // getOriginalPictrue undoes that naming and strips the suffix from the thumbnail path held
        // in the model, giving /demo/img/photo.png again.
        assertEquals("/demo/img/photo.png", picture.getOriginalPictrue());
    }

    @Test
    void removingAPictureDeletesItAtOnceOnANewBillAndOnSaveOnASavedOne() {
        Host host = open(Host.DEMO_BILL, null);
        PictureEdit picture = host.getView().getControl("picture");
        String newPath = image("/demo/img/new.png");
        // The path travels URL-encoded in the path query parameter and decodes to
        // /demo/img/new.png; on an unsaved bill the file is deleted at once and the op log records
        // type "3".
        picture.remove(new HashMap<>(Map.of("url", "http://h/ierp/image/download.do?path=%2Fdemo%2Fimg%2Fnew.png")));
        assertFalse(FileServiceFactory.getImageFileService().exists(newPath));
        assertEquals("3", opType("new.png"));

        String savedPath = image("/demo/img/saved.png");
        host.getView().getModel().setValue("picture", savedPath);
        // host.save() returns the stored bill's key, so reopening with it gives a view of a saved
        // bill, where removal behaves differently.
        Host saved = open(Host.DEMO_BILL, host.save());
        PictureEdit again = saved.getView().getControl("picture");
        // On a saved bill the removal is only recorded: the file stays until the bill is saved
        // again.
        again.remove(new HashMap<>(Map.of("url", savedPath)));
        assertTrue(FileServiceFactory.getImageFileService().exists(savedPath));
        saved.save();
        assertFalse(FileServiceFactory.getImageFileService().exists(savedPath));
        // A path that climbs with ".." is refused, and instead of deleting anything the control
        // sends a message that starts with "illegal image path".
        again.remove(new HashMap<>(Map.of("url", "/demo/../secret.png")));
        assertTrue(last(saved.getView()).get("msg").toString().startsWith("illegal image path"));
    }

    @Test
    void clickViewerWatermarkAndFreePreviewUrls() {
        FormView view = open(Host.DEMO_BILL, null).getView();
        PictureEdit picture = view.getControl("picture");
        List<String> heard = new ArrayList<>();
        picture.addClickListener(new ClickListener() {
            @Override
            public void beforeClick(kd.bos.form.control.events.BeforeClickEvent evt) {
                // Cancels only the first click, while heard is still empty, so two clicks yield
                // before, before, click.
                evt.setCancel(heard.isEmpty());
                heard.add("before");
            }

            @Override
            public void click(ClickEvent evt) {
                heard.add("click");
            }
        });
        picture.click();
        picture.click();
        assertEquals(List.of("before", "before", "click"), heard);
        view.getModel().setValue("picture", "/demo/img/v.png");
        // showPic opens the ide_showPic form and passes the current field value as its custom
        // parameter "value".
        picture.showPic();
        assertEquals("ide_showPic", view.getShownForms().get(0).getFormId());
        assertEquals("/demo/img/v.png", view.getShownForms().get(0).getCustomParam("value"));
        picture.setShowWaterMark(true);
        assertEquals(List.of(Map.of("show", true)), last(view).get("args"));
        // The listener fills the map carried by the event, and getWaterMarkInfos sends that map to
        // the client as its only argument.
        picture.addWaterMarkListener(evt -> evt.getMap().put("text", "confidential"));
        picture.getWaterMarkInfos();
        assertEquals(List.of(Map.of("text", "confidential")), last(view).get("args"));
        picture.getImagePreviewUrl(new ArrayList<>(List.of("http://h/img?path=a.png")));
        // Only the prefix is checked: the preview URL keeps the given address and appends a
        // kdedcba parameter after "&".
        assertTrue(((List<?>) ((List<?>) last(view).get("args")).get(0)).get(0).toString().startsWith("http://h/img?path=a.png&kdedcba="));
    }

    @Test
    void imageListUploadsRemovesReordersAndTracksUploads() {
        Host host = open(Host.DEMO_BILL, null);
        FormView view = host.getView();
        ImageList images = view.getControl("imagelist");
        List<String> heard = new ArrayList<>();
        // Each event is recorded with its payload, so the final assertion checks both the order
        // and the content of upload, remove and reorder.
        images.addUploadListener(new UploadListener() {
            @Override
            public void upload(UploadEvent evt) {
                heard.add("upload:" + Arrays.asList(evt.getNames()));
            }

            @Override
            public void remove(UploadEvent evt) {
                heard.add("remove:" + Arrays.asList(evt.getIndexes()));
            }

            @Override
            public void afterReOrder(UploadEvent evt) {
                heard.add("reorder:" + evt.getStartIndex() + ">" + evt.getDestinationIndex());
            }
        });
        String temp = kd.bos.stub.TestData.tempFile("list.png", "png");
        // Uploading a temp URL through the image list maps it as type image for field key
        // imagelist and logs type "1" under the part of the URL after its last slash.
        images.upload(new ArrayList<>(List.of(Map.of("url", temp, "name", "list.png"))));
        assertEquals(List.of("image:imagelist"), mappings(temp));
        assertEquals("1", opType(temp.substring(temp.lastIndexOf('/') + 1)));
        String path = image("/demo/img/list.png");
        // The removal goes through TestData.call, by control key and method name as a client
        // request would; on this unsaved bill the file is deleted at once.
        call(host, "imagelist", "remove", List.of(Map.of("url", path, "index", 0)));
        assertFalse(FileServiceFactory.getImageFileService().exists(path));
        images.afterReOrder(Map.of("startIndex", 0, "destinationIndex", 1));
        assertEquals(List.of("upload:[list.png]", "remove:[0]", "reorder:0>1"), heard);

        // The "uploading" list of a postBack replaces the cache entry under
        // "ImageList_UploadingImg:" plus the page id, and an empty list removes the entry.
        images.postBack(List.of(Map.of("uploading", List.of(Map.of("uid", "u-1")))));
        assertEquals("[\"u-1\"]", view.getPageCache().get("ImageList_UploadingImg:" + view.getPageId()));
        images.postBack(List.of(Map.of("uploading", List.of())));
        assertNull(view.getPageCache().get("ImageList_UploadingImg:" + view.getPageId()));
        images.setImageUrls(new String[] {"a.png"});
        assertEquals("v", last(view).get("prop"));
        images.setShowWaterMark(false);
        assertEquals(List.of(Map.of("show", false)), last(view).get("args"));

        // A saved bill defers image list removals the same way as the picture field: the file
        // stays until saved.save() runs.
        Host saved = open(Host.DEMO_BILL, host.save());
        String savedPath = image("/demo/img/listed.png");
        call(saved, "imagelist", "remove", List.of(Map.of("url", savedPath, "index", 0)));
        assertTrue(FileServiceFactory.getImageFileService().exists(savedPath));
        saved.save();
        assertFalse(FileServiceFactory.getImageFileService().exists(savedPath));

        ImageListAp ap = new ImageListAp();
        ap.setKey("il");
        ap.setShowName(true);
        Map<String, Object> ctl = ap.createControl();
        // With only showName set, the created control reports type imagelist, four columns and
        // grow 0.
        assertEquals(Arrays.asList("imagelist", true, 4, 0), Arrays.asList(ctl.get("type"), ctl.get("showName"), ctl.get("colnum"), ctl.get("grow")));
        assertInstanceOf(ImageList.class, ap.buildRuntimeControl());
    }
}
