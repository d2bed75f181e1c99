/*
 * Checks the static attachment helpers: MD5 of temporary and stored files, the bill parameter that
 * turns on download encryption, download and preview paths built from a full URL, cancelling files
 * through before-upload listeners, and the preview-conversion code chosen by extension.
 */
package kd.bos.form.attachment.util;

import static kd.bos.stub.TestData.storeFile;
import static kd.bos.stub.TestData.tempFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.attachment.manage.AttachManageService;
import kd.bos.form.attachment.common.AttachmentKit;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.stub.FormView;
import kd.bos.stub.Forms;
import kd.bos.stub.Host;
import kd.bos.stub.Settings;

class AttachmentManageUtilTest {

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    /**
     * Builds a client-style attachment map with a fixed name and a size of 5; only uid and url
     * vary.
     */
    private static Map<String, Object> att(String uid, String url) {
        Map<String, Object> att = new HashMap<>();
        att.put("uid", uid);
        att.put("url", url);
        att.put("name", "m.txt");
        att.put("size", 5);
        return att;
    }

    @Test
    void md5OfTemporaryAndStoredFiles() throws Exception {
        String md5 = DigestUtils.md5Hex("md5 me".getBytes(StandardCharsets.UTF_8));
        // A file held in temporary storage is hashed from its content.
        assertEquals(md5, AttachmentManageUtil.getAttMd5(att("a", tempFile("m.txt", "md5 me")), "1"));
        storeFile("/t/md5/m.txt", "md5 me");
        // A stored download link with an encoded path and an extra kdedcba parameter: the hash
        // comes from the stored file, and the lookup registers an attachment row named after it.
        String stored = "http://localhost:8080/ierp/attachment/download.do?path=%2Ft%2Fmd5%2Fm.txt&kdedcba=x";
        assertEquals(md5, AttachmentManageUtil.getAttMd5(att("b", stored), "1"));
        assertEquals("m.txt", new AttachManageService().getAttachInfo("/t/md5/m.txt").getName());
        // A blank url yields an empty string, not an exception.
        assertEquals("", AttachmentManageUtil.getAttMd5(att("c", " "), "1"));
    }

    @Test
    void encryptionFollowsTheBillParameters() {
        FormView bill = Forms.open(Host.DEMO_BILL);
        // Off by default; once the bill parameter is true it is on, unless the second argument is
        // true, and a non-view argument such as "" gives false.
        assertFalse(AttachmentManageUtil.needEncrypt(bill, false));
        Settings.set("param.demo_bill.checkdownloadencrypt", "true");
        try {
            assertTrue(AttachmentManageUtil.needEncrypt(bill, false));
            assertFalse(AttachmentManageUtil.needEncrypt(bill, true));
            assertFalse(AttachmentManageUtil.needEncrypt("", false));
        } finally {
            Settings.set("param.demo_bill.checkdownloadencrypt", null);
        }
    }

    @Test
    void pathsForDownloadAndPreview() {
        String stored = "http://h/ierp/attachment/download.do?path=%2Fa.pdf";
        // Both results drop everything up to "ierp/"; preview swaps download.do for preview.do but
        // keeps the query.
        assertEquals("attachment/download.do?path=%2Fa.pdf", AttachmentManageUtil.getPath(stored, true));
        assertEquals("attachment/preview.do?path=%2Fa.pdf", AttachmentManageUtil.getPath(stored, false));
        String temp = "http://h/ierp/tempfile/download.do?configKey=k&id=1";
        assertEquals("tempfile/download.do?configKey=k&id=1", AttachmentManageUtil.getPath(temp, true));
        // A temporary-file link has no path parameter, so its preview URL carries path=null and
        // isFromCache=true.
        assertEquals("attachment/preview.do?path=null&isFromCache=true", AttachmentManageUtil.getPath(temp, false));
    }

    @Test
    void beforeUploadListenersCancelFilesAndTheClientIsTold() {
        FormView view = Forms.open(Host.DEMO_BILL);
        List<Map<String, Object>> files = new ArrayList<>(Arrays.asList(att("keep", "u"), att("drop", "u")));
        BeforeAttachmentUploadEvent evt = new BeforeAttachmentUploadEvent(this, files);
        BeforeAttachmentUploadListener listener = e -> {
            e.setCancel(true);
            e.getCancelAttachments().add(e.getSourceAttachments().get(1));
            e.setMsg("no drops");
        };
        // The client first gets the cancelled uids as a one-argument list, then a second action
        // with the listener's message.
        AttachmentKit.fireBeforeUpload("attachmentpanel", evt, Arrays.asList(listener), view.getClient(), view);
        assertEquals(List.of(List.of("drop")), view.getClient().getActions().get(0).get("args"));
        assertEquals("no drops", view.getClient().getActions().get(1).get("msg"));
        AttachmentKit.fireBeforeUpload("attachmentpanel", new BeforeAttachmentUploadEvent(this, files), Arrays.asList(e -> { }),
                view.getClient(), view);
        // A listener that cancels nothing sends no further actions, so the count stays at 2.
        assertEquals(2, view.getClient().getActions().size());
    }

    @Test
    void yozoConvertTypeByExtension() {
        YozoPreviewConvertMapping mapping = YozoPreviewConvertMapping.getInstance();
        // PDF maps to 20 and an unlisted extension falls back to 0.
        assertEquals(20, mapping.getConvertType("PDF"));
        assertEquals(0, mapping.getConvertType("unknown"));
    }
}
