/*
 * Removes an image in a fixed order: the client's URL becomes a storage path, the file and then
 * its bill mapping are deleted under that path, and only afterwards is one Remove record built and
 * handed to the attachment manager's afterDoOperation.
 */
package kd.bos.service.image;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import kd.bos.attachment.util.BillFileMappingWriter;
import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentOpType;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.mservice.attachment.FieldType;
import kd.bos.mservice.attachment.IAttachmentManagerService;
import kd.bos.service.ServiceFactory;
import kd.bos.web.actions.utils.FilePathUtil;

/**
 * Deletes the image from the image file service with its file-to-bill mapping, and reports the
 * removal to the attachment manager.
 */
public class ImageOperateService implements IImageOperateService {

    @Override
    public void realRemoveImage(HashMap<String, Object> removeMap, String appId, String formId, boolean isWeb, String billno, Object pkId) {
        // String.valueOf yields the text "null" for a missing "url" key instead of throwing; the
        // dealt path is reused for every step below.
        String path = FilePathUtil.dealPath(String.valueOf(removeMap.get("url")), "image");
        FileServiceFactory.getImageFileService().delete(path);
        BillFileMappingWriter.removeMappingRecord(path, "image");

        AttachmentInfo info = new AttachmentInfo();
        info.setAttSourceType(AttachmentType.image);
        info.setFieldType(FieldType.Image);
        info.setAppId(appId);
        info.setEntityNum(formId);
        // An unsaved bill with no key is recorded with an empty id rather than "null".
        info.setBillPkId(pkId == null ? "" : pkId.toString());
        info.setBillno(billno);
        info.setDownloadUrl(path);
        // The name is the text after the last slash, e.g. "a/b/c.png" gives "c.png"; with no slash
        // lastIndexOf returns -1 and the whole path is used.
        info.setFileName(path.substring(path.lastIndexOf('/') + 1));
        info.setCreateUserId(RequestContext.get().getUserId());
        info.setModifyTime(new Date());
        info.setClient(isWeb ? "web" : "mobile");
        ServiceFactory.getService(IAttachmentManagerService.class).afterDoOperation(Collections.singletonList(info), AttachmentOpType.Remove);
    }
}
