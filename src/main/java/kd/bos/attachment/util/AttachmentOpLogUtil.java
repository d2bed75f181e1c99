/*
 * Builds an AttachmentInfo for an image operation from the view's model and the request context.
 * The control key fills both the attachment and field keys, and the bill is named by entity name,
 * primary key and, for bill entities only, bill number. The URL serves as both the download
 * address and the source of the file name.
 */
package kd.bos.attachment.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.mservice.attachment.FieldType;

/**
 * Describes an image operation of a control for the attachment manager's log.
 */
public class AttachmentOpLogUtil {

    public static AttachmentInfo packageAttachmentInfo(IFormView view, String controlKey, FieldType fieldType, AttachmentType type, String url) {
        IDataModel model = view.getModel();
        AttachmentInfo info = new AttachmentInfo();
        info.setAttSourceType(type);
        info.setFieldType(fieldType);
        info.setAttKey(controlKey);
        info.setFieldKey(controlKey);
        info.setEntityNum(model.getDataEntityType().getName());
        Object pk = model.getDataEntity().getPkValue();
        info.setBillPkId(pk == null ? "" : pk.toString());
        if (model.getDataEntityType() instanceof BillEntityType) {
            info.setBillno(model.getDataEntity().getString(((BillEntityType) model.getDataEntityType()).getBillNo()));
        }
        info.setDownloadUrl(url);
        // Takes the text after the last slash, so "img/a.png" gives "a.png"; with no slash,
        // lastIndexOf returns -1 and the whole URL is kept.
        info.setFileName(url == null ? null : url.substring(url.lastIndexOf('/') + 1));
        Date now = new Date();
        info.setCreateTime(now);
        info.setModifyTime(now);
        info.setCreateUserId(RequestContext.get().getUserId());
        // Gives "mobile" when either the request client or the view type says so, otherwise "web".
        info.setClient("mobile".equals(RequestContext.get().getClient()) || view instanceof IMobileView ? "mobile" : "web");
        return info;
    }
}
