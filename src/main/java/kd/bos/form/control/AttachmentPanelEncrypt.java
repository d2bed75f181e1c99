/*
 * Handles the close of a child form used for encrypted download. When that form returns data under
 * the action encryptDownload or encryptDownloadAll, the whole payload is passed to the client
 * control named by its methodKey entry as a downloadAttachment call.
 */
package kd.bos.form.control;

import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AttachmentPanelEncrypt extends AttachmentPanel implements ICloseCallBack {
    private static final Log log = LogFactory.getLog(AttachmentPanelEncrypt.class);

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        if (event.getView() == null) {
            return;
        }
        // The event's view is adopted first because the client proxy used below is taken from this
        // view.
        this.setView(event.getView());
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }
        String methodKey = null;
        if (returnData instanceof Map) {
            @SuppressWarnings("unchecked") Map<String, Object> params = (Map<String, Object>) returnData;
            methodKey = (String) params.get("methodKey");
        }
        if ("encryptDownload".equals(event.getActionId()) || "encryptDownloadAll".equals(event.getActionId())) {
            log.info("start send downloadAttachment");
            IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod(methodKey, "downloadAttachment", new Object[] { returnData });
        }
    }
}
