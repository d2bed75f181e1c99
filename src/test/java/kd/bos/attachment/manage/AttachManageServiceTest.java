/*
 * Runs the attachment-centre services against the test host, booted once for the class: saving and
 * numbering rows, resolving numbers and encoded links to paths, registering files known only
 * through a path-mapping table, MD5 identification, removal with shared-file counts, the image
 * variant and the on/off switch. Nothing here clears rows between tests, so each test keeps to its
 * own numbers and paths.
 */
package kd.bos.attachment.manage;

import static kd.bos.stub.TestData.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Host;

class AttachManageServiceTest {

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    /**
     * Fills only name, path and number; a null number leaves the service to make one.
     */
    private static AttachInfo info(String name, String path, String number) {
        AttachInfo info = new AttachInfo();
        info.setName(name);
        info.setPath(path);
        info.setNumber(number);
        return info;
    }

    private static DynamicObject row(String number) {
        return BusinessDataServiceHelper.loadSingleFromCache("bos_svc_attachment", new QFilter[] {new QFilter("number", "=", number)});
    }

    @Test
    void saveAttachStoresOneRowEachAndReturnsTheNumbersInInputOrder() {
        AttachManageService service = new AttachManageService();
        AttachInfo large = info("a.pdf", "/t/a.pdf", "num-a");
        // Three billion is past the int range, so the assertion below shows the size is kept as a
        // long end to end.
        large.setSize(3_000_000_000L);
        List<String> numbers = service.saveAttach(Arrays.asList(large, info("b.txt", "/t/b.txt", null)));
        assertEquals("num-a", numbers.get(0));
        DynamicObject generated = row(numbers.get(1));
        // A generated number is the row id in lowercase hex, as Long.toHexString writes it.
        assertEquals(Long.toHexString(generated.getLong("id")), numbers.get(1));
        assertEquals("txt", generated.getString("ext"));
        assertEquals("10001", generated.getString("creator"));
        assertEquals("0", generated.getString("enable"));
        assertEquals("0", generated.getString("disktype"));
        assertEquals("/t/a.pdf", service.getAttachPath("num-a"));
        assertEquals("a.pdf", service.getAttachInfo("/t/a.pdf").getName());
        assertEquals(3_000_000_000L, service.getAttachInfo("/t/a.pdf").getSize());
        // A percent-encoded download link whose last segment is the generated number must resolve
        // to that row's path.
        assertEquals("/t/b.txt", service.getAttachPath("http%3A%2F%2Fhost%2Fdownload%2F" + numbers.get(1)));
    }

    @Test
    void getAttachPathRegistersANumberFoundInThePathMappingAndLeavesBlankOrPathLikeReferences() {
        AttachManageService service = new AttachManageService();
        map("t_bas_filepathmapping", "mapped1", "/t/dir/mapped.doc");
        // No row exists yet: only the mapping table knows this number until getAttachPath
        // registers it.
        assertNull(service.getAttachInfo("mapped1"));
        assertEquals("/t/dir/mapped.doc", service.getAttachPath("mapped1"));
        AttachInfo registered = service.getAttachInfo("mapped1");
        assertEquals("mapped.doc", registered.getName());
        // "0" is FileSource.Unknown's code, the source given to rows registered this way.
        assertEquals("0", registered.getSource());
        // Unmapped numbers, path-like references and blanks all come back unchanged.
        assertEquals("unknown1", service.getAttachPath("unknown1"));
        assertEquals("/x/y.txt", service.getAttachPath("/x/y.txt"));
        assertEquals(" ", service.getAttachPath(" "));
    }

    @Test
    void queryIdentifyWithSaveGivesTheMd5OfTheStoredFileRegisteringItFirst() {
        AttachManageService service = new AttachManageService();
        byte[] content = "hello centre".getBytes(StandardCharsets.UTF_8);
        // Uploading straight to the file service leaves no attachment row, so the next call must
        // create one.
        FileServiceFactory.getAttachmentFileService().upload(new FileItem("c.txt", "/t/centre/c.txt", new ByteArrayInputStream(content)));
        String md5 = DigestUtils.md5Hex(content);
        assertEquals(md5, service.queryIdentifyWithSave(info("c.txt", null, null), "/t/centre/c.txt"));
        assertEquals(md5, service.getAttachInfo("/t/centre/c.txt").getIdentify());
        map("t_bas_filepathmapping", "mappedc", "/t/centre/c.txt");
        // A mapped number works too, and the registered row keeps that number rather than the
        // path.
        assertEquals(md5, service.queryIdentifyWithSave(info("c2.txt", null, null), "mappedc"));
        assertEquals("mappedc", service.getAttachInfo("mappedc").getNumber());
        // A path with no stored file gives null instead of a hash.
        assertNull(service.queryIdentifyWithSave(info("gone.txt", null, null), "/t/centre/gone.txt"));
    }

    @Test
    void removeAttachDeletesTheRowAndReportsItsPathAndHowManyRowsShareItsFile() {
        AttachManageService service = new AttachManageService();
        map("t_bas_filepathmapping", "toremove", "/t/r/old.txt");
        // Resolving the number first registers its row so that removeAttach has one to delete.
        service.getAttachPath("toremove");
        AttachIdentify removed = service.removeAttach("toremove");
        assertEquals("/t/r/old.txt", removed.getPath());
        assertEquals(1, removed.getCount());
        assertNull(service.getAttachInfo("toremove"));
        // An unknown number is echoed back as the path with a count of 1.
        AttachIdentify unknown = service.removeAttach("nosuch");
        assertEquals("nosuch", unknown.getPath());
        assertEquals(1, unknown.getCount());
        AttachInfo first = info("same.txt", "/t/r/same.txt", "same-1");
        AttachInfo second = info("same.txt", "/t/r/same.txt", "same-2");
        // Both rows get the same identify value, so the count reports 2 when the first is removed
        // and 1 for the last.
        first.setIdentify("0cc175b9c0f1b6a831c399e269772661");
        second.setIdentify("0cc175b9c0f1b6a831c399e269772661");
        service.saveAttach(Arrays.asList(first, second));
        assertEquals(2, service.removeAttach("same-1").getCount());
        assertEquals(1, service.removeAttach("same-2").getCount());
    }

    @Test
    void imageServiceUsesItsOwnMappingAndDiskTypeAndGivesThumbnailPaths() {
        ImageManageService service = new ImageManageService();
        map("t_bas_imagefilepathmapping", "img01", "tenant/img/photo.png");
        // The extension on the reference is ignored, and rows from this service carry disktype "1"
        // instead of "0".
        assertEquals("tenant/img/photo.png", service.getAttachPath("img01.png"));
        assertEquals("1", row("img01").getString("disktype"));
        // Trace: number img01 maps to tenant/img/photo.png, whose extension is replaced by the
        // _thumbnails_64.jpg suffix of the request.
        assertEquals("tenant/img/photo_thumbnails_64.jpg", service.getThumbnailPathByOri("/img01_thumbnails_64.jpg"));
        // Without the thumbnail marker, or with an unmapped number, the input is returned as
        // given.
        assertEquals("plain", service.getThumbnailPathByOri("plain"));
        assertEquals("a/b_thumbnails_1.png", service.getThumbnailPathByOri("a/b_thumbnails_1.png"));
    }

    @Test
    void attachmentCentreSwitchFollowsTheSystemProperty() {
        // No property set means on; the finally block clears it so later tests see the default
        // again.
        assertTrue(AttachmentManageUtils.enableAttachmentCenter());
        System.setProperty("enable_attachment_center", "false");
        try {
            assertFalse(AttachmentManageUtils.enableAttachmentCenter());
        } finally {
            System.clearProperty("enable_attachment_center");
        }
    }
}
