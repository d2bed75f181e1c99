/*
 * Attachment field that, when a closed child form reports back, forwards the returned data to the
 * client's downloadAttachment method for encrypted-download actions. The callback first binds
 * itself to the event's view so that this.view is valid for the client call.
 */
package kd.bos.form.field;

import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AttachmentEditEncrypt extends AttachmentEdit implements ICloseCallBack {
	private static final Log log = LogFactory.getLog(AttachmentEdit.class);

	public void closedCallBack(ClosedCallBackEvent event) {
		if (event.getView() == null) {
			return;
		}
		// The view must be set before this.view is read below.
		setView(event.getView());

		Object returnData = event.getReturnData();
		if (returnData == null) {
			return;
		}

		// 加密文件的处理
		// 这里调用前端的下载方法，方法名是 downloadAttachment
		String methodKey = null;
		// A Map result may name the target control under methodKey; a missing or empty value falls
		// back to attachmentfield.
		if ((returnData instanceof Map)) {
			Map<String, Object> params = (Map) returnData;
			methodKey = (String) params.get("methodKey");
			if (StringUtils.isEmpty(methodKey)) {
				methodKey = "attachmentfield";
			}
		}
		// Only the encryptDownload and encryptDownloadAll actions trigger the client download;
		// other action ids send nothing.
		if(("encryptDownload".equals(event.getActionId())) || ("encryptDownloadAll".equals(event.getActionId()))){
			log.info("start send downloadAttachment");
			IClientViewProxy clientViewProxy = this.view.getService(IClientViewProxy.class);
			clientViewProxy.invokeControlMethod(methodKey, "downloadAttachment", new Object[]{returnData});
		}
	}
}
