/*
 * Adapts form-level attachment field operations onto static service helpers and keeps no state
 * between calls. Saving, removing, marking, renaming and reordering attachments, and type-based
 * preview checks, delegate to AttachmentFieldServiceHelper. Special-symbol checks and map-based
 * preview checks go to AttachmentServiceHelper, and getTempFilePreviewUrl wraps temporary-file
 * download paths in the attachment preview URL.
 */
package kd.bos.mvc.attachment;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IAttachmentFieldModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.url.UrlService;

/**
 * Description 附件字段model\<br>
 */
public class AttachmentFieldModel implements IAttachmentFieldModel {

    private static final Log log = LogFactory.getLog(AttachmentFieldModel.class);

    @Override
    public List<DynamicObject> saveAttachments(IDataModel model, String pageId, String entityId, List<Map<String, Object>> attachs) {
        // A null model yields a new empty list and the service is not called; otherwise a blank
        // entityId falls back to the name of the model's entity type as the form id.
        if (model != null) {
            String formId;
            if (StringUtils.isBlank(entityId)) {
                formId = model.getDataEntityType().getName();
            } else {
                formId = entityId;
            }
            return AttachmentFieldServiceHelper.saveAttachments(formId, pageId, attachs);
        }
        return new ArrayList<>();
    }

    @Override
    public void deleteAttachments(String formId, String tableName, Map<String, Object> attachs) {
        AttachmentFieldServiceHelper.removeAttachments(formId, tableName, attachs);
    }

    @Override
    public void mark(String uid, LocaleString description) {
        AttachmentFieldServiceHelper.saveMark(uid, description);

    }

    @Override
    public void mark(String uid, LocaleString description, String attPkId) {
        AttachmentFieldServiceHelper.saveMark(uid, description, attPkId);
    }

    @Override
    public void rename(String uid, String name) {
        AttachmentFieldServiceHelper.rename(uid, name);
    }

    @Override
    public void rename(String uid, String name, String attPkId) {
        AttachmentFieldServiceHelper.rename(uid, name, attPkId);
    }

    @Override
    public void setDragSeq(Integer dragSeq, String attPkId) {
        AttachmentFieldServiceHelper.saveDragSeq(dragSeq, attPkId);
    }


    @Override
    public boolean ablePreView(String type) {
        return AttachmentFieldServiceHelper.ablePreView(type);
    }

    @Override
    public String getTempFilePreviewUrl(String path) {
        String preViewUrl;
        try {
            // Blank paths and paths that are not temporary-file downloads are returned unchanged.
            if (StringUtils.isBlank(path) || !path.contains("tempfile/download.do?configKey")) {
                return path;
            }
            preViewUrl = UrlService.getAttachmentPreviewUrl("");
            // One trailing slash is removed so the encoded path is appended directly, e.g. a base
            // "p/" becomes "p" + encoded path + "&isFromCache=true".
            if (preViewUrl.endsWith("/")) {
                preViewUrl = preViewUrl.substring(0, preViewUrl.length() - 1);
            }
            // URL encoding turns the path's '/', '?' and '=' into %2F, %3F and %3D, so they are
            // not read as part of the outer URL's structure.
            preViewUrl = preViewUrl + URLEncoder.encode(path, "utf-8") + "&isFromCache=true";
        } catch (Exception e) {
            // Any failure, including one from the URL service, is logged with the path and returns
            // null instead of the path.
            log.error("临时文件编码路径失败,path = " + path);
            return null;
        }
        return preViewUrl;
    }

    @Override
    public String checkSpeSymbol(String fileName) {
        return AttachmentServiceHelper.checkSpeSymbol(fileName);
    }

    @Override
    public boolean ablePreView(Map attMap) {
        return AttachmentServiceHelper.ablePreView(attMap);

    }
}
