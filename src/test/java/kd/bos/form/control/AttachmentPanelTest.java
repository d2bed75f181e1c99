/*
 * Drives an attachment panel on a demo bill through the test host, end to end: designer output,
 * upload with before-upload cancellation and listener order, saved attachments shown on reopen and
 * on mobile, removal of temporary and saved files, mark and rename, reordering, and downloads,
 * previews, permissions, extra buttons and collapse. Most tests save a bill and reopen it by key,
 * so what is checked is what was stored, not only what the open view holds. Client actions are
 * read back from the view, and bill parameters are switched through Settings.
 */
package kd.bos.form.control;

import static kd.bos.stub.TestData.attachment;
import static kd.bos.stub.TestData.await;
import static kd.bos.stub.TestData.call;
import static kd.bos.stub.TestData.open;
import static kd.bos.stub.TestData.uploaded;
import static kd.bos.stub.TestData.storeFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.Tips;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Forms;
import kd.bos.stub.Host;
import kd.bos.stub.Settings;

class AttachmentPanelTest {

    private static final String PANEL = "attachmentpanel";

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    /**
     * Clears the three parameters tests may switch on, so a value one test sets does not carry
     * into the next.
     */
    @AfterEach
    void resetSettings() {
        for (String key : new String[] {"param.bos_filesecurityparam.attpreviewable", "param.demo_bill.checkdownloadencrypt",
            "param.bos_attachmentsetting.yzjpreview"}) {
            Settings.set(key, null);
        }
    }

    private static AttachmentPanel panel(Host host) {
        return host.getView().getControl(PANEL);
    }

    /**
     * Returns a resizable list; Arrays.asList alone would be fixed-size.
     */
    private static List<Map<String, Object>> list(Map<String, Object>... attachs) {
        return new ArrayList<>(Arrays.asList(attachs));
    }

    /**
     * Picks the last client action whose method or action field matches, so a later call wins;
     * null if none does.
     */
    private static Map<String, Object> action(FormView view, String method) {
        return view.getClient().getActions().stream().filter(a -> method.equals(a.get("method")) || method.equals(a.get("action")))
                .reduce((a, b) -> b).orElse(null);
    }

    /** A saved demo bill with the given files uploaded to its panel, reopened. */
    private static Host savedWith(Map<String, Object>... attachs) {
        // The bill is saved with the files and reopened by its key, so the panel reads them from
        // storage.
        Host host = open(Host.DEMO_BILL, null);
        panel(host).upload(list(attachs));
        Object pk = host.save();
        return open(Host.DEMO_BILL, pk);
    }

    @Test
    void designerDescribesThePanelAndGivesItsRuntimeControl() {
        AttachmentPanelAp ap = new AttachmentPanelAp();
        ap.setKey("p");
        // The two sources reach the client as the single code in afs.
        ap.setAttachmentFileSource("album,localfile");
        ap.setCollapsible(true);
        ap.setShowCreator(true);
        ap.setCtlTips(new Tips());
        Map<String, Object> ctl = ap.createControl();
        assertEquals("attachmentpanel", ctl.get("type"));
        assertEquals("p", ctl.get("id"));
        assertEquals(10, ctl.get("afs"));
        assertEquals("http://localhost:8080/ierp", ctl.get("uploadDomainUrl"));
        assertEquals(Boolean.TRUE, ctl.get("collapsible"));
        assertEquals(Boolean.TRUE, ctl.get("sct"));
        assertTrue(ctl.containsKey("tips"));
        // smk is present and true by default and disappears from the map once showMark is false.
        assertEquals(Boolean.TRUE, ctl.get("smk"));
        ap.setShowMark(false);
        assertFalse(ap.createControl().containsKey("smk"));
        AttachmentPanel panel = panel(open(Host.DEMO_BILL, null));
        // A runtime panel on the demo bill reports its count field, drag support and expanded
        // default.
        assertEquals("attachmentcount", panel.getAttachmentCountField());
        assertTrue(panel.getDragAtm());
        assertFalse(panel.isDefaultCollapse());
    }

    @Test
    void uploadOnANewBillCancelsRefusedFilesAddsTheRestAndCountsThem() {
        Host host = open(Host.DEMO_BILL, null);
        FormView view = host.getView();
        AttachmentPanel panel = panel(host);
        List<String> heard = new ArrayList<>();
        // Refuses the second of the two files the panel is about to upload.
        panel.addBeforeUploadListener(evt -> {
            evt.setCancel(true);
            evt.getCancelAttachments().add(evt.getSourceAttachments().get(1));
        });
        panel.addUploadListener(new kd.bos.form.control.events.UploadListener() {
            @Override
            public void afterUpload(kd.bos.form.control.events.UploadEvent evt) {
                heard.add("afterUpload");
            }
        });
        panel.addResultListeners(new kd.bos.form.control.events.AttachmentResultListener() {
            @Override
            public void uploadResult(kd.bos.form.control.events.UploadResultEvent evt) {
                heard.add("result:" + evt.getAttachResultInfo().size());
            }
        });
        Map<String, Object> good = uploaded("p-up-1", "good.txt", "good");
        panel.beforeUpload(list(good, uploaded("p-up-2", "bad.exe", "bad")));
        // Only the refused uid goes back to the client to cancel; the accepted one is remembered
        // as uploading under a page-cache key built from the page id.
        assertEquals(List.of(List.of("p-up-2")), action(view, "cancelUploadAttachment").get("args"));
        assertTrue(view.getPageCache().get("UploadingAtt" + view.getPageId()).contains("p-up-1"));

        panel.upload(list(good));
        // args holds one list of added files; its first item is the one uploaded.
        Map<String, Object> added = ((List<Map<String, Object>>) ((List<?>) action(view, "addAttachment").get("args")).get(0)).get(0);
        assertEquals("txt", added.get("type"));
        assertEquals("demo", added.get("creator").toString());
        // On an unsaved bill the file is still temporary, so its link points at
        // tempfile/download.do.
        assertTrue(added.get("downloadFilePath").toString().startsWith("tempfile/download.do?configKey="));
        assertEquals(1, view.getModel().getValue("attachmentcount"));
        // Upload listeners hear before result listeners, and the result carries the one added
        // file.
        assertEquals(List.of("afterUpload", "result:1"), heard);
        // After the upload only the refused uid is still listed as uploading.
        assertEquals("[\"p-up-2\"]", view.getPageCache().get("UploadingAtt" + view.getPageId()));
        DynamicObject log = BusinessDataServiceHelper.loadSingle("bos_attachment_oplog",
                new QFilter[] {new QFilter("FILENAME", "=", "good.txt"), new QFilter("OPTYPE", "=", "1")});
        // The upload is logged with the panel key as ATTKEY.
        assertEquals(PANEL, log.getString("ATTKEY"));

        Map<String, Object> failed = attachment("p-up-2", "bad.exe", 3, "u");
        failed.put("status", "canceled");
        panel.uploadResult(list(failed));
        // Reporting the last pending file as canceled removes the cache entry itself rather than
        // leaving an empty list.
        assertNull(view.getPageCache().get("UploadingAtt" + view.getPageId()));
        // A canceled result does not reach the result listeners again, so the last thing heard is
        // still result:1.
        assertEquals("result:1", heard.get(heard.size() - 1));
    }

    @Test
    void savedAttachmentsAreShownWhenTheBillIsOpenedAgain() {
        Settings.set("param.bos_filesecurityparam.attpreviewable", "true");
        Host host = savedWith(uploaded("p-sv-1", "saved.pdf", "saved pdf"));
        Map<String, Object> data = ((List<Map<String, Object>>) panel(host).getAttachmentData()).get(0);
        String path = (String) data.get("relativeUrl");
        // Saving moved the file into the attachment store, at the relative URL the panel data
        // gives.
        assertTrue(FileServiceFactory.getAttachmentFileService().exists(path));
        panel(host).bindData(new kd.bos.form.BindingContext(host.getView().getModel().getDataEntity(), 0));
        // bindData sends the list to the client through setEntryProperty, with creator, creation
        // time and a preview URL.
        Map<String, Object> shown = ((List<Map<String, Object>>) action(host.getView(), "setEntryProperty").get("value")).get(0);
        assertEquals("saved.pdf", shown.get("name"));
        assertEquals("demo", shown.get("creator"));
        assertTrue(shown.containsKey("createtimestr"));
        assertTrue(shown.get("previewurl").toString().contains("/attachment/preview.do?path="));
        assertEquals("1111", shown.get("visible"));
        assertEquals(1, host.getView().getModel().getValue("attachmentcount"));
    }

    @Test
    void mobileViewsMarkSavedPreviewsForTheYzjPreview() {
        Settings.set("param.bos_filesecurityparam.attpreviewable", "true");
        Settings.set("param.bos_attachmentsetting.yzjpreview", "true");
        Object pk = savedWith(uploaded("p-mob-1", "mob.pdf", "mobile")).getView().getModel().getDataEntity().getPkValue();
        MobileFormShowParameter mobile = new MobileFormShowParameter();
        mobile.setFormId(Host.DEMO_BILL);
        AttachmentPanel panel = Forms.open(mobile, pk).getControl(PANEL);
        // With yzj preview on, a mobile view's preview URL ends in the isMobClient flag.
        assertTrue(panel.getAttachmentData().get(0).get("previewurl").toString().endsWith("&isMobClient=true"));
    }

    @Test
    void removeAsksTheListenersThenDropsATemporaryOrDeletesASavedAttachment() throws Exception {
        Host host = savedWith(uploaded("p-rm-1", "kept.txt", "kept"));
        FormView view = host.getView();
        AttachmentPanel panel = panel(host);
        // Refuses removal only for the saved file p-rm-1.
        panel.addBeforeRemoveListener(evt -> {
            if ("p-rm-1".equals(evt.getAttach().get("uid"))) {
                evt.setCancel(true);
                evt.setMsg("keep it");
            }
        });
        panel.beforeRemove(attachment("p-rm-1", "kept.txt", 4, "u"));
        Map<String, Object> answer = (Map<String, Object>) ((List<?>) action(view, "beforeRemove").get("args")).get(0);
        // The client is told through beforeRemove's argument that removal is refused, with the
        // listener's message.
        assertEquals(Boolean.FALSE, answer.get("canRemove"));
        assertEquals("keep it", answer.get("msg"));

        panel.upload(list(uploaded("p-rm-2", "temp.txt", "temp")));
        assertEquals(2, view.getModel().getValue("attachmentcount"));
        // Removing the temporary file drops both the panel data and the count from 2 to 1.
        panel.remove(attachment("p-rm-2", "temp.txt", 4, "u"));
        assertEquals(1, panel.getAttachmentData().size());
        assertEquals(1, view.getModel().getValue("attachmentcount"));

        Map<String, Object> saved = panel.getAttachmentData().get(0);
        String path = (String) saved.get("relativeUrl");
        // Drained first so that the response's first action is the remove answer.
        view.getClient().drain();
        Map<?, ?> removed = call(host, PANEL, "remove", saved).getJSONArray("actions").getJSONObject(0);
        // Although beforeRemove was refused for p-rm-1, the remove call itself still succeeds.
        assertEquals(List.of(Map.of("remove", true, "uid", "p-rm-1")), removed.get("args"));
        // Deleting the stored file finishes later, so the test polls until it is gone.
        await(() -> !FileServiceFactory.getAttachmentFileService().exists(path));
        assertEquals(0, panel.getAttachmentData().size());
    }

    @Test
    void markAndRenameStoreWhatTheyChangeAndRefuseBadNames() {
        Host host = savedWith(uploaded("p-mk-1", "old.txt", "old"));
        FormView view = host.getView();
        AttachmentPanel panel = panel(host);
        List<String> marks = new ArrayList<>();
        panel.addMarkListener(evt -> marks.add(evt.getDescription()));
        panel.mark("p-mk-1", "note");
        assertEquals(List.of("note"), marks);
        panel.rename("p-mk-1", "new.txt");
        // Renaming to another extension is ignored: the reread name stays new.txt, and a name with
        // * is refused with a tip.
        panel.rename("p-mk-1", "new.doc");
        panel.rename("p-mk-1", "a*b.txt");
        assertTrue(action(view, "showTipNotification").get("msg").toString().startsWith("文件名不能包含下列任何字符："));
        // Reopening by key shows the mark and rename were stored, not only held in the view.
        Map<String, Object> reread = panel(open(Host.DEMO_BILL, view.getModel().getDataEntity().getPkValue())).getAttachmentData().get(0);
        assertEquals("note", reread.get("description"));
        assertEquals("new.txt", reread.get("name"));
        assertEquals("new.txt", ((Map<?, ?>) ((List<?>) action(view, "rename").get("args")).get(0)).get("name"));

        // On a temporary file, mark and rename change the panel's own data.
        panel.upload(list(uploaded("p-mk-2", "temp.txt", "temp")));
        panel.mark("p-mk-2", "temp note");
        panel.rename("p-mk-2", "renamed.txt");
        Map<String, Object> temp = panel.getAttachmentData().stream().filter(a -> "p-mk-2".equals(a.get("uid"))).findFirst().get();
        assertEquals(Arrays.asList("temp note", "renamed.txt"), Arrays.asList(temp.get("description"), temp.get("name")));

        panel.upload(list(uploaded("p-mk-3", "README", "read me")));
        panel.rename("p-mk-3", "README.txt");
        // A name without an extension cannot gain one, so README stays unchanged.
        assertEquals("README", panel.getAttachmentData().stream().filter(a -> "p-mk-3".equals(a.get("uid"))).findFirst().get().get("name"));
    }

    @Test
    void reorderingIsStoredAndKeptAfterReopening() {
        Host host = savedWith(uploaded("p-dr-1", "one.txt", "1"), uploaded("p-dr-2", "two.txt", "2"), uploaded("p-dr-3", "three.txt", "3"));
        Map<String, Object> order = new HashMap<>();
        order.put("sortList", Arrays.asList("p-dr-3", "p-dr-1", "p-dr-2"));
        // sortList gives the full new order by uid and is kept for the saved bill.
        panel(host).afterReOrder(order);
        Host reopened = open(Host.DEMO_BILL, host.getView().getModel().getDataEntity().getPkValue());
        panel(reopened).bindData(new kd.bos.form.BindingContext(reopened.getView().getModel().getDataEntity(), 0));
        List<Map<String, Object>> shown = (List<Map<String, Object>>) action(reopened.getView(), "setEntryProperty").get("value");
        assertEquals(Arrays.asList("p-dr-3", "p-dr-1", "p-dr-2"), shown.stream().map(a -> a.get("uid")).collect(Collectors.toList()));
        Map<String, Object> move = new HashMap<>();
        move.put("startIndex", 0);
        move.put("destinationIndex", 3);
        // Moving index 0 to index 3 takes p-dr-3 from the front of [3, 1, 2] to the end, giving
        // [1, 2, 3].
        panel(reopened).afterReOrder(move);
        // Order is read back by sorting the stored rows on dragseq.
        assertEquals(Arrays.asList("p-dr-1", "p-dr-2", "p-dr-3"), panel(open(Host.DEMO_BILL, reopened.getView().getModel().getDataEntity().getPkValue()))
                .getAttachmentData().stream().sorted((a, b) -> (Integer) a.get("dragseq") - (Integer) b.get("dragseq")).map(a -> a.get("uid"))
                .collect(Collectors.toList()));
    }

    @Test
    void downloadsPreviewsPermissionsButtonsAndCollapse() throws Exception {
        storeFile("/t/panel/there.txt", "there");
        Map<String, Object> there = attachment("p-op-1", "there.txt", 5, "/t/panel/there.txt");
        Map<String, Object> gone = attachment("p-op-2", "gone.txt", 5, "/t/panel/gone.txt");
        Object pk = open(Host.DEMO_BILL, null).save();
        // Binds one stored file and one that never existed to the saved bill's panel.
        kd.bos.servicehelper.AttachmentServiceHelper.upload(Host.DEMO_BILL, pk, PANEL, list(there, gone));
        Host host = open(Host.DEMO_BILL, pk);
        FormView view = host.getView();
        AttachmentPanel panel = panel(host);
        List<Object> heard = new ArrayList<>();
        panel.addDownloadListener(evt -> heard.add("download"));
        panel.addPreviewListener(evt -> heard.add("preview"));
        panel.addOperaClickListener(evt -> heard.add(evt.getOperaKey() + ":" + evt.getArgs()));
        Map<String, Object> args = new HashMap<>();
        args.put("operationType", "download");
        args.put("uid", Arrays.asList("p-op-1", "p-op-2"));
        panel.attachOperationCount(args);
        // Downloading both names the missing one in a tip; the download and preview listeners each
        // hear one call.
        assertEquals("附件[gone.txt]已不存在", action(view, "showTipNotification").get("msg"));
        args.put("operationType", "preview");
        panel.attachOperationCount(args);
        assertEquals(List.of("download", "preview"), heard);

        panel.beforeDownload(attachment("p-op-1", "there.txt", 5, "u"));
        // With encryption off no form is shown; once the bill parameter is on, a confirm form
        // carrying the uid opens instead.
        assertTrue(view.getShownForms().isEmpty());
        Settings.set("param.demo_bill.checkdownloadencrypt", "true");
        panel.beforeDownload(attachment("p-op-1", "there.txt", 5, "u"));
        FormShowParameter confirm = view.getShownForms().get(0);
        assertEquals("bos_file_encrypt_confirm", confirm.getFormId());
        assertEquals("p-op-1", confirm.getCustomParam("uid"));
        // Closing the confirm form with the panel key and a password lets the download go on.
        view.closeShownForm(confirm, new HashMap<>(Map.of("methodKey", PANEL, "password", "x")));
        assertEquals(PANEL, action(view, "downloadAttachment").get("key"));

        Map<String, Object> newTab = new HashMap<>();
        newTab.put("activedIndex", 1);
        newTab.put("panelData", list(there, gone));
        // activedIndex is passed through to the new-tab preview form.
        panel.previewByNewTab(newTab);
        assertEquals("attachment_preview_newtab", view.getShownForms().get(1).getFormId());
        assertEquals(1, view.getShownForms().get(1).getCustomParam("activedIndex"));

        panel.permissionQuery(new HashMap<>(Map.of("permissionType", "preview", "uid", "p-op-1")));
        // The answer names the uid and grants preview.
        assertEquals(Map.of("uid", "p-op-1", "previewPermission", true), ((List<?>) action(view, "setAttachmentPermission").get("args")).get(0));
        panel.addAttachOperaBtn(Arrays.asList(new AttachBtnOption("sign", "Sign")));
        assertEquals("addAttachOperaBtn", action(view, "addAttachOperaBtn").get("method"));
        // A click on the added button reaches the opera-click listener with its key and args.
        panel.attachOperaClick(new HashMap<>(Map.of("operaKey", "sign", "args", "p-op-1")));
        assertEquals("sign:p-op-1", heard.get(2));
        panel.setCollapse(true);
        assertEquals(List.of(true), action(view, "setCollapse").get("args"));
        panel.setCollapseable(false);
        // Collapse is pushed as a method call, while collapsibility is sent as changed control
        // metadata.
        assertEquals(Map.of("collapsible", false), action(view, "updateControlMetadata").get("meta"));
    }
}
