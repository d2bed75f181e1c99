/*
 * After a successful save, copies this form's attachments onto a new bill of the entity named by a
 * custom system parameter. Two helpers gather AttDto entries, one from the attachment panel and
 * one from the attachment field, rewriting each path by its position in its list; the panel
 * entries come first in the combined list. The new bill is saved first so that it has a primary
 * key, and the list is then sent to the attachment service for binding against that key.
 */
package kd.bos.servicehelper.test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.AttDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 附件url引用关系测试
 *
 */
@Deprecated
public final class TestAttachmentUrlRef extends AbstractFormPlugin {
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);

		String operateKey = afterDoOperationEventArgs.getOperateKey();
		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		// Only a successful save triggers the copy; other operations and failed saves do nothing
		// here.
		if (StringUtils.equals(operateKey, "save") && operationResult.isSuccess()) {
			Map<String, String> parameter = SystemParamServiceHelper
					.loadCustomParameterFromCache(new CustomParam());
			String targetBill = parameter.get("TEST_ATTACHMENT_TARGET_BILL");
			// A blank parameter stops here, before any bill is created or saved.
			if (StringUtils.isBlank(targetBill)) {
				throw new KDBizException("sys param：TEST_ATTACHMENT_TARGET_BILL");
			}

			List<AttDto> attPanelList = getAttPanelList();
			List<AttDto> attFieldList = getAttFieldList();
			attPanelList.addAll(attFieldList);

			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(targetBill, true,
					OperateOption.create());
			String billno = getModel().getDataEntity().getString("billno");
			// An empty bill number on the source form falls back to a fixed one, so the new bill
			// always gets a value.
			if (StringUtils.isBlank(billno)) {
				billno = "TestAttachment";
			}
			dynamicObject.set("billno", billno);
			SaveServiceHelper.save(new DynamicObject[] {dynamicObject});

			// Any exception in this block, including the failure raised below, is rethrown wrapped
			// with the error code TestAttachment and the original message.
			try {
				Map<String, Object> bindingParam = AttachmentServiceHelper.genBindingParam(targetBill,
						String.valueOf(dynamicObject.getPkValue()), attPanelList);
				Map<String, Object> bindingResult = AttachmentServiceHelper.bindingAttachment(bindingParam);

				// A missing success entry becomes the text null and parses as false, so it counts
				// as a failure.
				if (!Boolean.parseBoolean(String.valueOf(bindingResult.get("success")))) {
					throw new KDBizException("bind:" + targetBill + ",fail:" + bindingResult.get("message"));
				}
			} catch (Exception e) {
				throw new KDBizException(e, new ErrorCode("TestAttachment", e.getMessage()));
			}
		}
	}

	private List<AttDto> getAttPanelList() {
		AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanel");
		List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();

		List<AttDto> attDtoList = new ArrayList<>(attachmentData.size());
		int index = 0;
		for (Map<String, Object> attachmentDatum : attachmentData) {
			AttDto attDto = new AttDto();
			attDto.setAttKey("attachmentpanel");
			attDto.setSize((Long) attachmentDatum.get("size"));
			String relativeUrl = String.valueOf(attachmentDatum.get("relativeUrl"));
			String url = relativeUrl;
			// 先解析url
			if (url.contains("path=")) {
				// Keeps the text after path= and then before the first &; for example
				// x?path=/a/b.txt&y=1 becomes /a/b.txt, while a url with neither marker is kept
				// whole.
				url = StringUtils.substringAfter(relativeUrl, "path=");
			}
			if (url.contains("&")) {
				url = StringUtils.substringBefore(url, "&");
			}
			// Entries at positions 1, 2 and 3 each get a different path form: a leading slash
			// added, the real path from the attachment file service, or that real path with its
			// first slash removed; position 0 and any position after 3 keep the parsed path.
			if (index == 1) {
				url = "/" + url;
			} else if (index == 2) {
				url = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(url);
			} else if (index == 3) {
				url = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(url).replaceFirst("/", "");
			}
			index++;
			attDto.setPath(url);
			attDtoList.add(attDto);
		}
		return attDtoList;
	}

	private List<AttDto> getAttFieldList() {
		DynamicObjectCollection attachmentField = getModel().getDataEntity().getDynamicObjectCollection("attachmentfield");

		// Reads size and url from each row's fbasedataid object and applies the same path rules;
		// its index starts again at 0, separate from the panel list.
		List<AttDto> attDtoList = new ArrayList<>(attachmentField.size());
		int index = 0;
		for (DynamicObject dynamicObject : attachmentField) {
			DynamicObject fbasedataid = dynamicObject.getDynamicObject("fbasedataid");
			AttDto attDto = new AttDto();
			attDto.setAttKey("attachmentfield");
			attDto.setSize(fbasedataid.getLong("size"));
			String relativeUrl = fbasedataid.getString("url");
			String url = relativeUrl;
			// 先解析url
			if (url.contains("path=")) {
				url = StringUtils.substringAfter(relativeUrl, "path=");
			}
			if (url.contains("&")) {
				url = StringUtils.substringBefore(url, "&");
			}
			if (index == 1) {
				url = "/" + url;
			} else if (index == 2) {
				url = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(url);
			} else if (index == 3) {
				url = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(url).replaceFirst("/", "");
			}
			index++;
			attDto.setPath(url);
			attDtoList.add(attDto);
		}

		return attDtoList;
	}
}
