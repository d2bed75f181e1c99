/*
 * Exercises AttachmentServiceHelper end to end on the stub host: upload, listing and removal, with
 * stored files deleted once no attachment row refers to them, path mappings and temporary page
 * attachments. It also covers marks, renames and drag order, binding stored files to a bill,
 * export and API listings, file-name symbols, preview rules, URLs, page-cache JSON and size
 * settings. Removal finishes asynchronously, so those checks poll with await. Each test starts
 * from default settings, because every key a test changes is reset after it.
 */
package kd.bos.servicehelper;

import static kd.bos.stub.TestData.attachment;
import static kd.bos.stub.TestData.await;
import static kd.bos.stub.TestData.map;
import static kd.bos.stub.TestData.storeFile;
import static kd.bos.stub.TestData.tempFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.attachment.DisposableUrlParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Forms;
import kd.bos.stub.Host;
import kd.bos.stub.Settings;

class AttachmentServiceHelperTest {

    private static final String FORM = Host.DEMO_BILL;
    private static final String PANEL = "attachmentpanel";

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    /**
     * Clears every setting any test here changes, so a value such as attpreviewable=true cannot
     * leak into the preview test, which expects preview to be off at the start.
     */
    @AfterEach
    void resetSettings() {
        for (String key : new String[] {"param.bos_filesecurityparam.attpreviewable", "public.spesymbol", "public.compresspicsize",
            "custom.ATTACHMENT_DOWNLOAD_ALL_FREE_SPACE", "param.bos_previewparam.previewtype", "param.demo_bill.checkdownloadencrypt"}) {
            Settings.set(key, null);
        }
    }

    /**
     * Returns a new resizable list holding the given attachment maps.
     */
    private static List<Map<String, Object>> list(Map<String, Object>... attachs) {
        return new ArrayList<>(Arrays.asList(attachs));
    }

    /**
     * Bill attachment rows are looked up by FNUMBER, which holds the uid given to attachment(...).
     */
    private static DynamicObjectCollection rows(String uid) {
        return QueryServiceHelper.query("bos_attachment", "id", new QFilter[] {new QFilter("FNUMBER", "=", uid)});
    }

    /**
     * Reads the whole stored file as UTF-8, and the try-with-resources block closes the stream on
     * success and on failure.
     */
    private static String read(String path) throws IOException {
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void uploadThenListThenRemoveAndTheFileGoesOnceNothingRefersToIt() throws Exception {
        // With preview enabled the listing below also carries a previewurl.
        Settings.set("param.bos_filesecurityparam.attpreviewable", "true");
        String shared = storeFile("/t/up/shared.pdf", "shared");
        String own = storeFile("/t/up/own.txt", "own");
        Map<String, Object> first = attachment("up-1", "shared.pdf", 6, shared);
        first.put("description", "the contract");
        first.put("uploadTime", 1_700_000_000_000L);
        AttachmentServiceHelper.upload(FORM, 2001L, PANEL, list(first, attachment("up-2", "own.txt", 3, own)));
        // Bill 2002 points at the same stored file as up-1, giving it two references;
        // getRefCollectionByPath finds both even with a doubled leading slash.
        AttachmentServiceHelper.upload(FORM, 2002L, PANEL, list(attachment("up-3", "shared.pdf", 6, shared)));

        List<Map<String, Object>> listed = AttachmentServiceHelper.getAttachments(FORM, 2001L, PANEL);
        assertEquals(2, listed.size());
        Map<String, Object> pdf = listed.get(0);
        assertEquals("shared.pdf", pdf.get("name"));
        assertEquals(6L, pdf.get("size"));
        assertEquals("pdf", pdf.get("type"));
        assertEquals("the contract", pdf.get("description"));
        assertEquals("demo", pdf.get("creator"));
        // The download URL carries the encoded path plus a kdedcba parameter, and the preview URL
        // is the same string with preview.do.
        assertTrue(pdf.get("url").toString().startsWith("http://localhost:8080/ierp/attachment/download.do?path=%2Ft%2Fup%2Fshared.pdf&kdedcba="));
        assertEquals(pdf.get("url").toString().replace("download.do", "preview.do"), pdf.get("previewurl"));
        assertEquals(1_700_000_000_000L, pdf.get("createdate"));
        // The multi-bill lookup keys its result by each bill id as a string.
        Map<String, List<Map<String, Object>>> byBill = AttachmentServiceHelper.getAttachments(FORM, new Object[] {2001L, 2002L}, PANEL, false);
        assertEquals(Set.of("2001", "2002"), byBill.keySet());
        assertEquals("/t/up/shared.pdf", byBill.get("2002").get(0).get("relativeUrl"));
        assertEquals(2, AttachmentServiceHelper.getRefCollectionByPath("//t/up/shared.pdf").size());

        // Removing up-1 deletes its row in the background, and the shared file stays because bill
        // 2002 still refers to it.
        AttachmentServiceHelper.remove(FORM, 2001L, "up-1");
        await(() -> rows("up-1").isEmpty());
        assertTrue(AttachmentServiceHelper.checkRefByPath(shared));
        assertTrue(FileServiceFactory.getAttachmentFileService().exists(shared));

        // Clearing bill 2001 deletes own.txt, its last reference; batchRemove of 2002 drops the
        // last reference to shared.pdf, so that file goes too.
        AttachmentServiceHelper.remove(FORM, 2001L);
        await(() -> !FileServiceFactory.getAttachmentFileService().exists(own));
        AttachmentServiceHelper.batchRemove(FORM, Arrays.asList(2002L));
        await(() -> !FileServiceFactory.getAttachmentFileService().exists(shared));
        assertFalse(AttachmentServiceHelper.checkRefByPath(shared));
        assertEquals(0, AttachmentServiceHelper.getAttachments(FORM, new Object[] {2001L, 2002L}, PANEL, true).size());
    }

    @Test
    void aFileIsReferencedUnderTheNumberThatThePathMappingGivesIt() {
        // The mapping row ties the number mapped-ref to the path, and the path counts as
        // referenced only once an attachment uses that number as its url.
        map("t_bas_filepathmapping", "mapped-ref", "/t/map/ref.txt");
        assertFalse(AttachmentServiceHelper.checkRefByPath("/t/map/ref.txt"));
        AttachmentServiceHelper.upload(FORM, 2007L, PANEL, list(attachment("map-1", "ref.txt", 3, "mapped-ref")));
        assertTrue(AttachmentServiceHelper.checkRefByPath("/t/map/ref.txt"));
    }

    @Test
    void temporaryAttachmentsOfAPageAreListedRemovedAndSavedIntoTheFileService() throws Exception {
        String url = tempFile("notes.txt", "temporary notes");
        // Temporary attachments are kept per page id, not per bill, and both entries point at the
        // same temp URL.
        AttachmentServiceHelper.uploadTemp(FORM, "page-1", PANEL, list(attachment("tmp-1", "notes.txt", 15, url), attachment("tmp-2", "x.txt", 1, url)));
        assertEquals(2, AttachmentServiceHelper.getTempAttachments(FORM, "page-1", PANEL).size());
        // removeTemp drops only tmp-2, and the remaining entry is listed with a createtimestr.
        AttachmentServiceHelper.removeTemp(FORM, "page-1", "tmp-2");
        List<Map<String, Object>> temp = AttachmentServiceHelper.getTempAttachments(FORM, "page-1", PANEL);
        assertEquals("tmp-1", temp.get(0).get("uid"));
        assertTrue(temp.get(0).containsKey("createtimestr"));

        Map<String, Object> fromPage = attachment("tmp-3", "page.txt", 15, tempFile("page.txt", "from the page"));
        Map<String, Object> panels = new HashMap<>();
        panels.put(PANEL, list(fromPage));
        // The temp file is copied into the file service under a path built from tenant, account,
        // user, form and bill id, and the op log records type "2".
        DynamicObjectCollection saved = AttachmentServiceHelper.saveTempAttachments(FORM, 2003L, "demo", panels);
        String path = saved.get(0).getString("FFileId");
        assertTrue(path.startsWith("/demo_tenant/demo_account/demo/demo_bill/2003/"), path);
        assertEquals("from the page", read(path));
        assertEquals(path, AttachmentServiceHelper.getAttachments(FORM, 2003L, PANEL).get(0).get("relativeUrl"));
        DynamicObject log = BusinessDataServiceHelper.loadSingle("bos_attachment_oplog", new QFilter[] {new QFilter("ATTPKID", "=", saved.get(0).getPkValue())});
        assertEquals("2", log.getString("OPTYPE"));

        // This overload binds whatever temp attachments are still left on page-1, here tmp-1, to
        // bill 2004.
        DynamicObject[] bound = AttachmentServiceHelper.saveTempAttachments("page-1", 2004L);
        assertEquals("2004", bound[0].getString("FInterID"));
        assertEquals("temporary notes", read(bound[0].getString("FFileId")));
        String direct = AttachmentServiceHelper.saveTempToFileService(tempFile("d.txt", "direct"), "demo", FORM, "a/b?c", "d+e.txt");
        // "a/b?c" becomes the segment "abc" and "+" in the file name becomes "_"; the segment at
        // split index 6 is taken from the result itself.
        assertTrue(direct.endsWith("/demo/demo_bill/abc/" + direct.split("/")[6] + "/d_e.txt"), direct);
        assertEquals("direct", read(direct));
    }

    @Test
    void markRenameDragOrderAndLookupsChangeAndReadOneRow() {
        AttachmentServiceHelper.upload(FORM, 2005L, PANEL, list(attachment("mk-1", "a.txt", 1, "/t/mk/a.txt"), attachment("mk-2", "b.txt", 2, "/t/mk/b.txt")));
        AttachmentServiceHelper.mark("mk-1", "first");
        AttachmentServiceHelper.rename("mk-1", "renamed.txt");
        Object pk = AttachmentServiceHelper.getAttCreatorByUID("mk-2").getPkValue();
        // With a null uid these overloads find the row by the primary key string instead.
        AttachmentServiceHelper.mark(null, "second", pk.toString());
        AttachmentServiceHelper.rename(null, "other.txt", pk.toString());
        Map<String, Object> seq = new HashMap<>();
        seq.put("attPkId", pk);
        seq.put("dragseq", 1);
        Map<String, Object> seqFirst = new HashMap<>();
        seqFirst.put("attPkId", AttachmentServiceHelper.getAttCreatorByUID("mk-1").getPkValue());
        seqFirst.put("dragseq", 2);
        // mk-2 gets drag sequence 1 and mk-1 gets 2, so the ordered listing below returns
        // other.txt before renamed.txt.
        AttachmentServiceHelper.saveDragSeq(list(seq, seqFirst));

        List<Map<String, Object>> listed = AttachmentServiceHelper.getAttachments(FORM, new Object[] {2005L}, PANEL, false, true).get("2005");
        assertEquals(Arrays.asList("other.txt", "renamed.txt"), Arrays.asList(listed.get(0).get("name"), listed.get(1).get("name")));
        assertEquals(Arrays.asList("second", "first"), Arrays.asList(listed.get(0).get("description"), listed.get(1).get("description")));

        AttachmentDto dto = AttachmentServiceHelper.getAttachmentInfoByAttPk(pk);
        assertEquals("other.txt", dto.getFilename());
        assertEquals(2, dto.getSize());
        assertEquals("10001", dto.getCreateUserId());
        assertEquals("/t/mk/b.txt", dto.getResourcePath());
        // An unknown key gives a DTO whose file name is null rather than an exception.
        assertNull(AttachmentServiceHelper.getAttachmentInfoByAttPk(1L).getFilename());
    }

    @Test
    void bindingPutsStoredFilesOnABillsPanelAndFieldAndRefusesAWrongFormOrBill() throws Exception {
        DynamicObject bill = Forms.open(FORM).getModel().getDataEntity();
        // The bill is saved first, because binding checks that the bill exists.
        Object billPk = SaveServiceHelper.save(new DynamicObject[] {bill})[0];
        storeFile("/t/bind/panel.pdf", "panel file");
        storeFile("/t/bind/field.doc", "field file");
        AttDto toPanel = new AttDto();
        toPanel.setAttKey(PANEL);
        toPanel.setPath("/t/bind/panel.pdf");
        toPanel.setSize(10L);
        AttDto toField = new AttDto();
        toField.setAttKey("attachmentfield");
        // The field path is given URL-encoded and is stored decoded as /t/bind/field.doc.
        toField.setPath("%2Ft%2Fbind%2Ffield.doc");
        toField.setSize(10L);
        Map<String, Object> result = AttachmentServiceHelper.bindingAttachment(
                AttachmentServiceHelper.genBindingParam(FORM, billPk.toString(), Arrays.asList(toPanel, toField)));
        assertEquals(Boolean.TRUE, result.get("success"));

        Map<String, Object> panelAtt = AttachmentServiceHelper.getAttachments(FORM, billPk, PANEL).get(0);
        assertEquals("panel.pdf", panelAtt.get("name"));
        DynamicObjectCollection field = BusinessDataServiceHelper.loadSingle(billPk, FORM).getDynamicObjectCollection("attachmentfield");
        DynamicObject fieldAtt = field.get(0).getDynamicObject("fbasedataid");
        assertEquals("field.doc", fieldAtt.getString("name"));
        assertEquals("/t/bind/field.doc", fieldAtt.getString("url"));

        // A wrong form and a wrong bill id fail with the same message pattern, which names the bad
        // value, so the bill case names 42.
        Exception wrongForm = assertThrows(Exception.class, () -> AttachmentServiceHelper.bindingAttachment(
                AttachmentServiceHelper.genBindingParam("no_form", billPk.toString(), Arrays.asList(toPanel))));
        assertEquals("formNumber参数有误：no_form。", wrongForm.getMessage());
        Exception wrongBill = assertThrows(Exception.class, () -> AttachmentServiceHelper.bindingAttachment(
                AttachmentServiceHelper.genBindingParam(FORM, "42", Arrays.asList(toPanel))));
        assertEquals("formNumber参数有误：42。", wrongBill.getMessage());
        // A path with no stored file fails at binding time, while a null attachment key already
        // fails in genBindingParam.
        toPanel.setPath("/t/bind/missing.pdf");
        assertThrows(Exception.class, () -> AttachmentServiceHelper.bindingAttachment(
                AttachmentServiceHelper.genBindingParam(FORM, billPk.toString(), Arrays.asList(toPanel))));
        toPanel.setAttKey(null);
        assertThrows(Exception.class, () -> AttachmentServiceHelper.genBindingParam(FORM, billPk.toString(), Arrays.asList(toPanel)));
    }

    @Test
    void exportAndApiListingsReadTheStoredRows() {
        AttachmentServiceHelper.upload(FORM, 2006L, PANEL, list(attachment("ex-1", "a.txt", 1, "/t/ex/a.txt"), attachment("ex-2", "b.txt", 2, "/t/ex/b.txt")));
        Map<String, String> api = AttachmentServiceHelper.getAttachmentsForApi(FORM, 2006L);
        // The API map joins a panel's download URLs with commas, each with the encoded path and a
        // kdedcba parameter.
        assertEquals(2, api.get(PANEL).split(",").length);
        assertTrue(api.get(PANEL).contains("%2Ft%2Fex%2Fa.txt&kdedcba="));
        List<Map<String, Object>> export = AttachmentServiceHelper.getAttachmentsByExport(FORM, 2006L);
        assertEquals("/t/ex/a.txt", export.get(0).get("url"));
        assertEquals("demo", export.get(0).get("creator"));
        assertEquals(2, AttachmentServiceHelper.getAttachmentsByExport(FORM, new Object[] {2006L}, PANEL).get("2006").size());
        // Only ids that have attachments survive the filter, so 2999 is dropped.
        assertEquals(Set.of("2006"), AttachmentServiceHelper.filterExistAttachmentByExport(FORM, new HashSet<>(Arrays.asList(2006L, 2999L))));
        assertThrows(IllegalArgumentException.class, () -> AttachmentServiceHelper.getAttachmentsForApi(FORM, ""));
    }

    @Test
    void fileNameSymbolRules() {
        // A forbidden character in the base name returns the whole forbidden set, while one only
        // in the extension returns "".
        assertEquals("/\\*\"?:<>|", AttachmentServiceHelper.checkSpeSymbol("a*b.txt"));
        assertEquals("", AttachmentServiceHelper.checkSpeSymbol("ab.t*t"));
        Settings.set("public.spesymbol", "# &");
        assertEquals("# &", AttachmentServiceHelper.getSpeSymbol());
        // The configured "# &" is added to the forbidden set without its space.
        assertEquals("/\\*\"?:<>|#&", AttachmentServiceHelper.checkSpeSymbol("a#b.txt"));
        // "%", "+" and "=" are each replaced by "_": "50%+x=1.pdf" becomes "50__x_1.pdf".
        assertEquals("50__x_1.pdf", AttachmentServiceHelper.replaceSpeSymbol("50%+x=1.pdf"));
    }

    @Test
    void previewFollowsTheSecurityAndPreviewParameters() {
        Map<String, Object> pdf = new HashMap<>();
        pdf.put("type", "pdf");
        pdf.put("size", 10);
        Map<String, Object> dwg = new HashMap<>(pdf);
        dwg.put("type", "dwg");
        // Preview stays off until attpreviewable is true; even then a zero size is refused, and
        // dwg needs previewtype "4".
        assertFalse(AttachmentServiceHelper.ablePreView(pdf));
        assertFalse(AttachmentServiceHelper.ablePreView("pdf"));
        Settings.set("param.bos_filesecurityparam.attpreviewable", "true");
        assertTrue(AttachmentServiceHelper.ablePreView(pdf));
        assertTrue(AttachmentServiceHelper.ablePreView("pdf"));
        pdf.put("size", 0);
        assertFalse(AttachmentServiceHelper.ablePreView(pdf));
        assertFalse(AttachmentServiceHelper.ablePreView(dwg));
        Settings.set("param.bos_previewparam.previewtype", "4");
        assertTrue(AttachmentServiceHelper.ablePreView(dwg));
    }

    @Test
    void urlRules() {
        assertTrue(AttachmentServiceHelper.getEncreptURL("http://h/x?a=1").startsWith("http://h/x?a=1&kdedcba="));
        assertEquals("p?v=1", AttachmentServiceHelper.getAttUrlWithVersion("p"));
        assertEquals("p", AttachmentServiceHelper.removeUrlVersion("p?v=1"));
        assertEquals(Map.of("a", "1", "b", "2"), AttachmentServiceHelper.parseUrl("x?a=1&b=2"));
        // A stored path gives a download URL with customAttachId, a temp URL comes back unchanged,
        // and an empty path throws KDException.
        String link = AttachmentServiceHelper.genCustomAttachUrl(new DisposableUrlParam("/t/one.pdf", FORM, 1L, "perm"));
        assertTrue(link.startsWith("http://localhost:8080/ierp/attachment/download.do?customAttachId="), link);
        String temp = tempFile("t.txt", "t");
        assertEquals(temp, AttachmentServiceHelper.genCustomAttachUrl(new DisposableUrlParam(temp, FORM, 1L, "perm")));
        assertThrows(KDException.class, () -> AttachmentServiceHelper.genCustomAttachUrl(new DisposableUrlParam("", FORM, 1L, "perm")));
        assertTrue(AttachmentServiceHelper.isTempAttachment(attachment("u", "n", 1, temp)));
        assertFalse(AttachmentServiceHelper.isTempAttachment(attachment("u", "n", 1, "/t/x")));
        assertTrue(AttachmentServiceHelper.generateUid().startsWith("rc-upload-"));
    }

    @Test
    void pageCacheJsonMergesTheNewAttachmentsUnderTheirKey() {
        // A null previous JSON starts a new cache; the second call appends under the same panel
        // key, with creator stored as a locale map and endProgress set.
        String json = AttachmentServiceHelper.getCacheJsonString(PANEL, list(attachment("c-1", "a", 1, "u")), null);
        json = AttachmentServiceHelper.getCacheJsonString(PANEL, list(attachment("c-2", "b", 1, "u")), json);
        Map<?, ?> cache = com.alibaba.fastjson.JSON.parseObject(json);
        List<?> attachments = (List<?>) cache.get(PANEL);
        assertEquals(2, attachments.size());
        assertEquals("demo", ((Map<?, ?>) ((Map<?, ?>) attachments.get(1)).get("creator")).get("zh_CN"));
        assertEquals(Boolean.TRUE, ((Map<?, ?>) attachments.get(0)).get("endProgress"));
    }

    @Test
    void sizeParametersAndFileSizes() throws Exception {
        // The compress size defaults to 0 and the free space to 200 MiB; a non-numeric setting
        // falls back to that default.
        assertEquals(0, AttachmentServiceHelper.getCompressPicSize());
        Settings.set("public.compresspicsize", "500");
        assertEquals(500, AttachmentServiceHelper.getCompressPicSize());
        assertEquals(200 * 1024 * 1024, AttachmentServiceHelper.getDownloadNeedFreeSpace());
        Settings.set("custom.ATTACHMENT_DOWNLOAD_ALL_FREE_SPACE", "1024");
        assertEquals(1024, AttachmentServiceHelper.getDownloadNeedFreeSpace());
        Settings.set("custom.ATTACHMENT_DOWNLOAD_ALL_FREE_SPACE", "lots");
        assertEquals(200 * 1024 * 1024, AttachmentServiceHelper.getDownloadNeedFreeSpace());
        storeFile("/t/size/seven.txt", "seven!!");
        // The size lookup accepts an encoded path with a doubled slash and throws when no file is
        // stored at the path.
        assertEquals(7, AttachmentServiceHelper.getFileSizeByPath("%2F%2Ft%2Fsize%2Fseven.txt"));
        assertThrows(Exception.class, () -> AttachmentServiceHelper.getFileSizeByPath("/t/size/none.txt"));
    }
}
