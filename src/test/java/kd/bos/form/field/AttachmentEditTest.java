/*
 * Drives the attachment field editor end to end through the stub host, from designer metadata
 * through uploads, saves, removals, entry rows, dialogs, downloads and the attachment service
 * helper. Each test opens demo forms via Host and finds stored attachment records by uid with att,
 * so each test uses its own uid prefix. Settings changes are global and are cleared after each
 * test. shown reads the field's list back as the client receives it, and savedWith yields a
 * reopened, saved bill holding the given uploads.
 */
package kd.bos.form.field;

import static kd.bos.stub.TestData.attachment;
import static kd.bos.stub.TestData.await;
import static kd.bos.stub.TestData.call;
import static kd.bos.stub.TestData.open;
import static kd.bos.stub.TestData.uploaded;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.AttachmentCountProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.control.AttachBtnOption;
import kd.bos.metadata.entity.commonfield.AttachmentCountField;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Forms;
import kd.bos.stub.Host;
import kd.bos.stub.Settings;

class AttachmentEditTest {

    private static final String FIELD = "attachmentfield";

    /**
     * Host.handle commands that append one row to the entry or subentry grid; later postBack calls
     * address those rows by index.
     */
    private static final String NEW_ROW = "{\"op\":\"newentry\",\"entry\":\"entryentity\"}";

    private static final String NEW_SUB_ROW = "{\"op\":\"newentry\",\"entry\":\"subentryentity\"}";

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    /**
     * Settings persist across tests, so the preview, download-encryption and reference-target keys
     * touched below are cleared to null after every test.
     */
    @AfterEach
    void resetSettings() {
        for (String key : new String[] {"param.bos_filesecurityparam.attpreviewable", "param.demo_bill.checkdownloadencrypt",
            "custom.TEST_ATTACHMENT_TARGET_BILL"}) {
            Settings.set(key, null);
        }
    }

    /**
     * Copied into an ArrayList so the list is resizable, unlike the fixed-size view Arrays.asList
     * returns.
     */
    private static List<Map<String, Object>> list(Map<String, Object>... attachs) {
        return new ArrayList<>(Arrays.asList(attachs));
    }

    /**
     * Relies on updateView leaving the field's value as the last client action; its value entry is
     * the attachment list the client would render. If no action were recorded, get(size - 1) would
     * throw.
     */
    private static List<Map<String, Object>> shown(FormView view, String key, int row) {
        view.updateView(key, row);
        List<Map<String, Object>> actions = view.getClient().getActions();
        return (List<Map<String, Object>>) actions.get(actions.size() - 1).get("value");
    }

    /**
     * Returns null once the record is gone, which the removal and timeout tests check for.
     */
    private static DynamicObject att(String uid) {
        return AttachmentFieldServiceHelper.getAttCreatorByUID(uid);
    }

    /** A saved demo bill whose header field holds the given uploads, reopened. */
    private static Host savedWith(Map<String, Object>... uploads) {
        // Row indexes -1, -1 address the header field; entry uploads below pass the entry row, and
        // subentry uploads also the subrow.
        Host host = open(Host.DEMO_BILL, null);
        ((AttachmentEdit) host.getView().getControl(FIELD)).postBack(list(uploads), -1, -1);
        // Reopening from the saved pk makes the returned host show the persisted bill, not the
        // page that did the upload.
        return open(Host.DEMO_BILL, host.save());
    }

    @Test
    void designerFieldsGiveTheEditorThePropertyAndTheCount() {
        AttachmentField field = new AttachmentField();
        field.setKey("f");
        field.setTableName("t_f");
        field.setEntityMetadata(new kd.bos.metadata.entity.EntityMetadata());
        Map<String, Object> editor = field.createEditor();
        assertEquals("attachmentfield", editor.get("type"));
        // maxatmsize is left out of the editor map until a limit is set.
        assertFalse(editor.containsKey("maxatmsize"));
        field.setMaxAtmSize(50);
        field.setMaxAtmCount(3);
        editor = field.createEditor();
        assertEquals(50, editor.get("maxatmsize"));
        assertEquals(3, editor.get("maxatmcount"));
        // The field contributes 15 referenced properties; this count is pinned here.
        assertEquals(15, field.getRefProps().size());
        AttachmentProp prop = (AttachmentProp) field.buildDynamicProperty();
        assertEquals("t_f", prop.getAlias());
        assertEquals(50, prop.getMaxAtmSize());
        assertEquals("bd_attachment", prop.getRefBaseProp().getBaseEntityId());
        // Each row of the field's collection is keyed by fpkid.
        assertEquals("fpkid", prop.getDynamicCollectionItemPropertyType().getPrimaryKey().getAlias());
        assertInstanceOf(AttachmentEdit.class, field.buildServerEditor());

        AttachmentCountField count = new AttachmentCountField();
        count.setKey("c");
        assertInstanceOf(AttachmentCountProp.class, count.buildDynamicProperty());
        assertInstanceOf(AttachmentCountEdit.class, count.buildServerEditor());
        // The count field is not copied with the bill, and its editor lock string covers new,
        // edit, view, submit and audit.
        assertFalse(count.getFeatures().isCopyable());
        assertEquals("new,edit,view,submit,audit", count.createEditor().get("lock"));

        BillModel model = (BillModel) Forms.open(Host.DEMO_BILL).getModel();
        DynamicObject bd = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        bd.set("uid", "f-prop-1");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {bd});
        // Setting the field to an array of bd_attachment pks builds one row per pk whose
        // fbasedataid resolves to the saved record; setting null afterwards empties the collection
        // instead of leaving a null value.
        model.setValue(FIELD, new Object[] {bd.getPkValue()});
        DynamicObjectCollection rows = (DynamicObjectCollection) model.getValue(FIELD);
        assertEquals("f-prop-1", rows.get(0).getDynamicObject("fbasedataid").getString("uid"));
        model.setValue(FIELD, null);
        assertTrue(((DynamicObjectCollection) model.getValue(FIELD)).isEmpty());
    }

    @Test
    void uploadIntoANewBillThenSaveAndReopen() throws Exception {
        Host host = open(Host.DEMO_BILL, null);
        FormView view = host.getView();
        AttachmentEdit edit = view.getControl(FIELD);
        Map<String, Object> first = uploaded("f-up-1", "plan.txt", "the plan");
        // The before-upload listener receives the source attachment maps and may change them in
        // place.
        edit.addBeforeUploadListener(evt -> evt.getSourceAttachments().forEach(a -> a.put("seen", true)));
        edit.beforeUpload(list(first));
        // While an upload is pending its uid is kept in the page cache under UploadingAtt plus the
        // page id; postBack removes that entry.
        assertTrue(view.getPageCache().get("UploadingAtt" + view.getPageId()).contains("f-up-1"));
        edit.postBack(list(first), -1, -1);
        assertNull(view.getPageCache().get("UploadingAtt" + view.getPageId()));
        DynamicObject stored = att("f-up-1");
        // Before the bill is saved the record is temporary: tempfile is 0, status is B and pageid
        // ties it to this page.
        assertEquals("0", stored.getString("tempfile"));
        assertEquals("B", stored.getString("status"));
        assertEquals(view.getPageId(), stored.getString("pageid"));
        assertEquals(stored.getPkValue(), ((DynamicObjectCollection) view.getModel().getValue(FIELD)).get(0).get("fbasedataid_id"));
        // The upload writes one operation log row, with OPTYPE 1, for the record.
        assertEquals("1", BusinessDataServiceHelper.loadSingle("bos_attachment_oplog",
                new QFilter[] {new QFilter("ATTPKID", "=", stored.getPkValue())}).getString("OPTYPE"));
        Map<String, Object> listed = shown(view, FIELD, -1).get(0);
        assertEquals("plan.txt", listed.get("name").toString());
        assertEquals("demo", listed.get("creator").toString());
        // size is the byte length of the content: "the plan" is 8 bytes.
        assertEquals(8L, listed.get("size"));
        // Until the bill is saved, the url points at the temporary download endpoint.
        assertTrue(listed.get("createtimestr") != null && listed.get("url").toString().contains("tempfile/download.do"));

        // Saving makes the record permanent: tempfile becomes 1, pageid is cleared, the file
        // exists in the attachment file service, a second log row is added and one reference binds
        // the record to the bill pk.
        Object pk = host.save();
        DynamicObject saved = att("f-up-1");
        assertEquals("1", saved.getString("tempfile"));
        assertEquals("", saved.getString("pageid"));
        assertTrue(FileServiceFactory.getAttachmentFileService().exists(saved.getString("url")));
        assertEquals(2, BusinessDataServiceHelper.load("bos_attachment_oplog", null,
                new QFilter[] {new QFilter("ATTPKID", "=", saved.getPkValue())}).length);
        assertEquals(1, AttachmentFieldServiceHelper.getAttachmentRefList(saved.getPkValue()).size());
        assertEquals(pk, AttachmentFieldServiceHelper.getAttachmentRefList(saved.getPkValue()).get(0).get("billPkId"));

        FormView reopened = open(Host.DEMO_BILL, pk).getView();
        // The preview setting is read when the reopened view renders, so setting it before shown
        // is enough; the download url is built on the tenant path and the preview url is the same
        // with preview.do.
        Settings.set("param.bos_filesecurityparam.attpreviewable", "true");
        Map<String, Object> again = shown(reopened, FIELD, -1).get(0);
        assertEquals("success", again.get("status"));
        assertTrue(again.get("url").toString().startsWith("http://localhost:8080/ierp/attachment/download.do?path=%2Fdemo_tenant"));
        assertEquals(again.get("url").toString().replace("download.do", "preview.do"), again.get("previewurl"));
    }

    @Test
    void removingFromASavedBillDropsTheRelationThenTheRecordAndTheFile() throws Exception {
        Host host = savedWith(uploaded("f-rm-1", "gone.txt", "gone"), uploaded("f-rm-2", "kept.txt", "kept"));
        FormView view = host.getView();
        AttachmentEdit edit = view.getControl(FIELD);
        // The listener cancels only f-rm-2 and always sets the message; the cancelled result
        // reaches the client as canRemove false in the first action's arguments.
        edit.addBeforeRemoveListener(evt -> {
            evt.setCancel("f-rm-2".equals(evt.getAttach().get("uid")));
            evt.setMsg("no");
        });
        edit.beforeRemove(attachment("f-rm-2", "kept.txt", 4, "u"));
        assertEquals(Boolean.FALSE, ((Map<?, ?>) ((List<?>) view.getClient().getActions().get(0).get("args")).get(0)).get("canRemove"));

        // Path and pk are read before removal because att returns null afterwards.
        String path = att("f-rm-1").getString("url");
        Object attPk = att("f-rm-1").getPkValue();
        List<Map<String, Object>> value = shown(view, FIELD, -1);
        // Removal is requested by flagging delete on that item and posting the whole list back
        // through the host.
        value.stream().filter(a -> "f-rm-1".equals(a.get("uid"))).findFirst().get().put("delete", true);
        call(host, FIELD, "postBack", value, -1, -1);
        // Polls until both the record and the stored file are gone, then checks that the bill
        // relation is gone too.
        await(() -> att("f-rm-1") == null && !FileServiceFactory.getAttachmentFileService().exists(path));
        assertFalse(FileServiceFactory.getAttachmentFileService().exists(path));
        assertTrue(AttachmentFieldServiceHelper.getAttachmentRefList(attPk).isEmpty());
        // Only f-rm-2 stays in the model, and saving persists just that row.
        assertEquals(1, ((DynamicObjectCollection) view.getModel().getValue(FIELD)).size());
        Object pk = host.save();
        assertEquals(List.of("f-rm-2"), BusinessDataServiceHelper.loadSingle(pk, Host.DEMO_BILL).getDynamicObjectCollection(FIELD).stream()
                .map(r -> r.getDynamicObject("fbasedataid").getString("uid")).collect(Collectors.toList()));
    }

    @Test
    void entryRowsKeepTheirAttachmentsAfterSavingAndAreRemovedRowByRow() throws Exception {
        // Rows built: entry 0 with subentry 0, then entry 1; the subentry upload lands at (0, 0)
        // before entry 1 exists, and the entry uploads go to rows 0 and 1.
        Host host = open(Host.DEMO_BILL, null);
        host.handle(NEW_ROW);
        host.handle(NEW_SUB_ROW);
        call(host, "subentryattachment", "postBack", list(uploaded("f-en-2", "s.txt", "sub")), 0, 0);
        host.handle(NEW_ROW);
        call(host, "entryattachment", "postBack", list(uploaded("f-en-1", "e.txt", "entry")), 0, -1);
        call(host, "entryattachment", "postBack", list(uploaded("f-en-3", "e1.txt", "entry one")), 1, -1);
        Object pk = host.save();
        // A fresh host opening by pk records updateValue actions; filtering keys ending in
        // entryattachment also matches subentryattachment, giving one key+row:uid label per bound
        // row.
        JSONArray bound = JSON.parseObject(new Host().handle("{\"open\":\"demo_bill\",\"pk\":" + pk + "}")).getJSONArray("actions");
        assertEquals(List.of("entryattachment0:f-en-1", "entryattachment1:f-en-3", "subentryattachment0:f-en-2"), bound.stream()
                .map(JSONObject.class::cast).filter(a -> "updateValue".equals(a.get("action")) && a.getString("key").endsWith("entryattachment"))
                .map(a -> a.get("key") + "" + a.get("row") + ":" + a.getJSONArray("value").getJSONObject(0).get("uid")).collect(Collectors.toList()));
        DynamicObject entryRow = BusinessDataServiceHelper.loadSingle(pk, Host.DEMO_BILL).getDynamicObjectCollection("entryentity").get(0);
        DynamicObject subRow = entryRow.getDynamicObjectCollection("subentryentity").get(0);
        Object entryAtt = att("f-en-1").getPkValue();
        Object subAtt = att("f-en-2").getPkValue();
        // References of entry attachments carry the entry row pk as well as the bill pk.
        assertEquals(entryRow.getPkValue(), AttachmentFieldServiceHelper.getAttachmentRefList(entryAtt).get(0).get("entryPkId"));
        assertEquals(pk, AttachmentFieldServiceHelper.getAttachmentRefList(entryAtt).get(0).get("billPkId"));

        // Each removal names the attachment table, the owning row pk and the matching source; once
        // both records are gone the reloaded rows hold no attachments.
        AttachmentFieldServiceHelper.batchRemoveAtt(Host.DEMO_BILL, "t_demo_bill_entryatt", new Object[] {entryAtt},
                new Object[] {entryRow.getPkValue()}, kd.bos.mservice.attachment.AttachmentRemoveSource.ENTRY, false);
        AttachmentFieldServiceHelper.batchRemoveAtt(Host.DEMO_BILL, "t_demo_bill_subentryatt", new Object[] {subAtt},
                new Object[] {subRow.getPkValue()}, kd.bos.mservice.attachment.AttachmentRemoveSource.SUB_ENTRY, false);
        await(() -> att("f-en-1") == null && att("f-en-2") == null);
        DynamicObject reloaded = BusinessDataServiceHelper.loadSingle(pk, Host.DEMO_BILL).getDynamicObjectCollection("entryentity").get(0);
        assertTrue(reloaded.getDynamicObjectCollection("entryattachment").isEmpty());
        assertTrue(reloaded.getDynamicObjectCollection("subentryentity").get(0).getDynamicObjectCollection("subentryattachment").isEmpty());
    }

    @Test
    void markRenameAndReorderAreKeptAfterSavingAndReopening() throws Exception {
        Host host = savedWith(uploaded("f-mk-1", "one.txt", "1"), uploaded("f-mk-2", "two.txt", "2"), uploaded("f-mk-3", "three.txt", "3"));
        FormView view = host.getView();
        AttachmentEdit edit = view.getControl(FIELD);
        List<String> marks = new ArrayList<>();
        // Only mark fires this listener, so the renames add nothing to marks.
        edit.addMarkListener(evt -> marks.add(evt.getUid() + ":" + evt.getDescription()));
        edit.mark("f-mk-1", "first one");
        // The first rename is kept; changing the extension to .doc and a name containing | are
        // both refused, so the list still shows second.txt.
        edit.rename("f-mk-2", "second.txt");
        edit.rename("f-mk-2", "second.doc");
        edit.rename("f-mk-2", "a|b.txt");
        assertEquals(List.of("f-mk-1:first one"), marks);
        assertEquals(List.of("one.txt", "second.txt", "three.txt"), shown(view, FIELD, -1).stream().map(a -> a.get("name").toString())
                .collect(Collectors.toList()));
        // Moves index 2 to 0: [one, second, three] becomes [three, one, second], which survives
        // save and reopen along with the mark.
        Map<String, Object> order = new HashMap<>();
        order.put("startIndex", 2);
        order.put("destinationIndex", 0);
        edit.afterReOrder(order);
        Object pk = host.save();

        // Reading back through a freshly opened view shows the order and description were stored,
        // not just held in the page.
        List<Map<String, Object>> reread = shown(open(Host.DEMO_BILL, pk).getView(), FIELD, -1);
        assertEquals(List.of("three.txt", "one.txt", "second.txt"), reread.stream().map(a -> a.get("name").toString()).collect(Collectors.toList()));
        assertEquals("first one", reread.stream().filter(a -> "one.txt".equals(a.get("name").toString())).findFirst().get().get("description").toString());
    }

    @Test
    void entryGridFieldsUseTheUploadDialog() throws Exception {
        Host host = open(Host.DEMO_BILL, null);
        FormView view = host.getView();
        host.handle(NEW_ROW);
        host.handle(NEW_ROW);
        AttachmentEdit edit = view.getControl("entryattachment");
        // Uploads into the second row (index 1), then opens the dialog for that row; its custom
        // params carry the row's attachment pks as v and the row as r.
        edit.postBack(list(uploaded("f-dl-1", "row.txt", "row")), 1, -1);
        call(host, "entryattachment", "openEntryUploadView", 1);
        FormShowParameter dialog = view.getShownForms().get(0);
        assertEquals("bos_entryattach_upload", dialog.getFormId());
        assertEquals(List.of(att("f-dl-1").getPkValue()), dialog.getCustomParam("v"));
        assertEquals(1, dialog.getCustomParam("r"));

        // The dialog's own FIELD editor takes a further upload; the return map names the grid
        // field as k, the row as r, a changed flag and the full pk list.
        FormView dialogView = Forms.open(dialog, null);
        AttachmentEdit dialogEdit = dialogView.getControl(FIELD);
        dialogEdit.postBack(list(uploaded("f-dl-2", "more.txt", "more")), -1, -1);
        Map<String, Object> returned = new HashMap<>();
        returned.put("k", "entryattachment");
        returned.put("r", 1);
        returned.put("isChanged", true);
        returned.put("data", Arrays.asList(att("f-dl-1").getPkValue(), att("f-dl-2").getPkValue()));
        // Closing the dialog gives row 1 both records, in the returned order.
        view.closeShownForm(dialog, returned);
        assertEquals(2, ((DynamicObjectCollection) view.getModel().getValue("entryattachment", 1)).size());
        assertEquals("more.txt", shown(view, "entryattachment", 1).get(1).get("name").toString());
    }

    @Test
    void downloadsPreviewsEncryptionPermissionsAndButtons() throws Exception {
        Host host = savedWith(uploaded("f-op-1", "op.txt", "op"), uploaded("f-op-2", "op2.txt", "op2"));
        FormView view = host.getView();
        AttachmentEdit edit = view.getControl(FIELD);
        List<Object> heard = new ArrayList<>();
        // The download event exposes its attachments as a map; one uid gives size 1.
        edit.addDownloadListener(evt -> heard.add("download:" + ((Map<?, ?>) evt.getAttachments()).size()));
        edit.addPreviewListener(evt -> heard.add("preview"));
        edit.addOperaClickListener(evt -> heard.add(evt.getOperaKey()));
        Map<String, Object> args = new HashMap<>();
        args.put("operationType", "download");
        args.put("uid", List.of("f-op-1"));
        // The same args map is reused with only operationType changed, so both calls act on
        // f-op-1.
        edit.attachOperationCount(args);
        args.put("operationType", "preview");
        edit.attachOperationCount(args);
        assertEquals(List.of("download:1", "preview"), heard);
        // Three log rows with OPTYPE 4, 5 or 2 exist for f-op-1 at this point.
        assertEquals(3, BusinessDataServiceHelper.load("bos_attachment_oplog", null,
                new QFilter[] {new QFilter("ATTPKID", "=", att("f-op-1").getPkValue()), new QFilter("OPTYPE", "in", List.of("4", "5", "2"))}).length);

        // With the encryption check on, beforeDownload first shows a confirm form; closing it with
        // the uid hands over to the AttachmentEditEncrypt callback, which ends with a
        // downloadAttachment call on the field.
        Settings.set("param.demo_bill.checkdownloadencrypt", "true");
        edit.beforeDownload(attachment("f-op-1", "op.txt", 2, "u"));
        FormShowParameter confirm = view.getShownForms().get(0);
        assertEquals("kd.bos.form.field.AttachmentEditEncrypt", confirm.getCloseCallBack().getClassName());
        view.closeShownForm(confirm, new HashMap<>(Map.of("uid", "f-op-1")));
        Map<String, Object> download = view.getClient().getActions().get(view.getClient().getActions().size() - 1);
        assertEquals(Arrays.asList("attachmentfield", "downloadAttachment"), Arrays.asList(download.get("key"), download.get("method")));

        // The new-tab preview receives the records in sortedUids order, not upload order.
        call(host, FIELD, "previewByNewTab", Map.of("activedIndex", 1, "sortedUids", List.of("f-op-2", "f-op-1")));
        FormShowParameter newTab = view.getShownForms().get(1);
        assertEquals("attachment_preview_newtab", newTab.getFormId());
        assertEquals(List.of("f-op-2", "f-op-1"), ((List<DynamicObject>) newTab.getCustomParam("attachmentData")).stream().map(a -> a.getString("uid"))
                .collect(Collectors.toList()));
        // A permission query answers the client with a setAttachmentPermission call.
        edit.permissionQuery(new HashMap<>(Map.of("permissionType", "download", "uid", "f-op-1")));
        edit.addAttachOperaBtn(List.of(new AttachBtnOption("sign", "Sign")));
        // A custom button registered by key reaches the opera-click listener as its third entry,
        // after download and preview.
        edit.attachOperaClick(new HashMap<>(Map.of("operaKey", "sign", "args", "x")));
        assertEquals("sign", heard.get(2));
        assertTrue(view.getClient().getActions().stream().anyMatch(a -> "setAttachmentPermission".equals(a.get("method"))));
    }

    @Test
    void mobileColumnOpensTheMobileUploadFormForTheRow() {
        Host host = new Host();
        // Opening the bill binds the mobile column's editor to the entryattachment field.
        JSONArray bound = JSON.parseObject(host.handle("{\"open\":\"demo_bill\"}")).getJSONArray("actions");
        assertTrue(bound.contains(Map.of("action", "updateControlMetadata", "key", "mobentryattachment",
                "meta", Map.of("editor", Map.of("id", "mobentryattachment", "field", "entryattachment", "type", "attachmentfield")))));
        host.handle(NEW_ROW);
        // For row 0, a new row with no uploads, the mobile upload form gets an empty attIds list
        // and a maxAtmSize of 20.
        call(host, "mobentryattachment", "openMobEntryUploadView", 0, false);
        FormShowParameter shown = host.getView().getShownForms().get(0);
        assertInstanceOf(MobileFormShowParameter.class, shown);
        assertEquals("bos_mobtb_attfield_upload", shown.getFormId());
        assertEquals(List.of(), shown.getCustomParam("attIds"));
        assertEquals(20, shown.getCustomParam("maxAtmSize"));
    }

    @Test
    void temporaryAttachmentsOfAPageTimeOutAndAreCleared() {
        FormView view = open(Host.DEMO_BILL, null).getView();
        Map<String, Object> temp = uploaded("f-to-1", "t.txt", "temp");
        ((AttachmentEdit) view.getControl(FIELD)).postBack(list(temp), -1, -1);
        // While the temporary file is in the temp file cache the page has not timed out; removing
        // the cached entry under its url makes the page count as timed out and lists t.txt.
        assertFalse(AttachmentFieldServiceHelper.checkIfTempAttTimeOut(view.getPageId()));
        kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().remove((String) temp.get("url"));
        assertTrue(AttachmentFieldServiceHelper.checkIfTempAttTimeOut(view.getPageId()));
        assertEquals("t.txt", AttachmentFieldServiceHelper.getTimeOutAttList(view.getPageId()).get(0).getString("name"));
        // Clearing the page's temporary attachments deletes the record as well.
        AttachmentFieldServiceHelper.removeTempAttachments(view.getPageId());
        assertNull(att("f-to-1"));
    }

    @Test
    void attachmentRecordsByKeyMarksOrderAndPreviews() {
        Host host = savedWith(uploaded("f-hp-1", "doc.pdf", "pdf!"));
        DynamicObject record = att("f-hp-1");
        Object pk = record.getPkValue();
        // These helpers address the record by uid for the mark, and by pk string for the drag
        // sequence and for rename, which takes a null first argument.
        AttachmentFieldServiceHelper.saveMark("f-hp-1", new kd.bos.dataentity.entity.LocaleString("noted"));
        AttachmentFieldServiceHelper.saveDragSeq(7, pk.toString());
        AttachmentFieldServiceHelper.rename(null, "renamed.pdf", pk.toString());
        DynamicObject changed = att("f-hp-1");
        assertEquals(Arrays.asList("noted", 7, "renamed.pdf"),
                Arrays.asList(changed.getString("description"), changed.getInt("dragseq"), changed.getString("name")));
        kd.bos.servicehelper.AttachmentDto dto = AttachmentFieldServiceHelper.getAttachmentInfoByAttPk(pk);
        // Size 4 is the byte length of "pdf!"; an unknown pk yields a dto with a null filename
        // rather than a null dto.
        assertEquals(Arrays.asList("renamed.pdf", 4, "10001"), Arrays.asList(dto.getFilename(), dto.getSize(), dto.getCreateUserId()));
        assertNull(AttachmentFieldServiceHelper.getAttachmentInfoByAttPk(1L).getFilename());
        assertTrue(AttachmentFieldServiceHelper.checkIfHasAttProp(Host.DEMO_BILL));
        // Preview for pdf is off until the security setting is true; the batch lookup is keyed by
        // the pk string and then returns a preview url on the tenant path.
        assertFalse(AttachmentFieldServiceHelper.ablePreView("pdf"));
        assertEquals(Boolean.FALSE, ((Map<?, ?>) AttachmentFieldServiceHelper.getBatchAttPreUrlByIds(new long[] {(Long) pk}).get(pk.toString())).get("enablePreView"));
        Settings.set("param.bos_filesecurityparam.attpreviewable", "true");
        assertTrue(AttachmentFieldServiceHelper.ablePreView("pdf"));
        Map<?, ?> preview = (Map<?, ?>) AttachmentFieldServiceHelper.getBatchAttPreUrlByIds(new long[] {(Long) pk}).get(pk.toString());
        assertTrue(preview.get("preViewUrl").toString().contains("/attachment/preview.do?path=%2Fdemo_tenant"));
        assertNull(host.getView().getModel().getValue("printtime"));
    }

    @Test
    void theReferenceTestPluginBindsTheSavedAttachmentsToANewBill() throws Exception {
        // Both a field upload and an attachment panel upload are made; save fails with the missing
        // custom setting named in the message.
        Host host = open(Host.REF_TEST, null);
        ((AttachmentEdit) host.getView().getControl(FIELD)).postBack(list(uploaded("f-ref-1", "ref.txt", "ref")), -1, -1);
        ((kd.bos.form.control.AttachmentPanel) host.getView().getControl("attachmentpanel")).upload(list(uploaded("f-ref-2", "panel.txt", "panel")));
        KDBizException missing = assertThrows(KDBizException.class, host::save);
        assertEquals("sys param：TEST_ATTACHMENT_TARGET_BILL", missing.getMessage());

        // With the target set, saving a new form creates a demo bill numbered TestAttachment whose
        // field holds the uploaded file, while its attachment panel stays empty.
        Settings.set("custom.TEST_ATTACHMENT_TARGET_BILL", Host.DEMO_BILL);
        Host again = open(Host.REF_TEST, null);
        ((AttachmentEdit) again.getView().getControl(FIELD)).postBack(list(uploaded("f-ref-3", "ref.txt", "ref")), -1, -1);
        again.save();
        DynamicObject target = BusinessDataServiceHelper.loadSingle(Host.DEMO_BILL, new QFilter[] {new QFilter("billno", "=", "TestAttachment")});
        DynamicObjectCollection bound = target.getDynamicObjectCollection(FIELD);
        assertEquals("ref.txt", bound.get(0).getDynamicObject("fbasedataid").getString("name"));
        assertTrue(AttachmentServiceHelper.getAttachments(Host.DEMO_BILL, target.getPkValue(), "attachmentpanel").isEmpty());
    }
}
