/*
 * Bill attachment model that resolves a form id and, for saved attachments, the bill's primary key
 * from an IDataModel. It then delegates reading, uploading and removing of saved or page-bound
 * temporary attachments to AttachmentServiceHelper. Deprecated overloads forward with a null
 * entityId, which, like any blank entityId, makes the entity type name the form id. getData,
 * getTempData, upload and uploadTemp act only when the model is a BillModel; other models get
 * empty lists or no call.
 */
package kd.bos.mvc.list;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IAttachmentModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.url.UrlService;

/**
 * Description 单据附件model\<br>
 *
 */
public class AttachmentModel implements IAttachmentModel {
	private static final Log log = LogFactory.getLog(AttachmentModel.class);

	@Override
	@Deprecated
	public List<Map<String, Object>> getData(IDataModel model, String attachKey) {
		return getData(model, attachKey, null);
	}

	@Override
	public List<Map<String, Object>> getData(IDataModel model, String attachKey, String entityId) {
		// Temporary access defaults to enabled here, and the next overload adds dragAtm = false.
		return getData(model, attachKey, entityId, true);
	}

	@Override
	public List<Map<String, Object>> getData(IDataModel model, String attachKey, String entityId,
			boolean enableTempAccess) {
		return getData(model, attachKey, entityId, enableTempAccess, false);
	}

	@Override
	public List<Map<String, Object>> getData(IDataModel model, String attachKey, String entityId,
			final boolean enableTempAccess, boolean dragAtm) {
		List<Map<String, Object>> data;
		if (model instanceof BillModel) {
			// The primary key value is read from the bound data entity using the entity type's
			// primary key property.
			Object pkId = model.getDataEntity().get(model.getDataEntityType().getPrimaryKey());
			String formId = StringUtils.isBlank(entityId) ? (model.getDataEntityType().getName()) : entityId;
			// Results are looked up by the string form of the primary key, so a pk of 1001L is
			// looked up as "1001"; a bill with no entry gets a fresh empty list.
			data = AttachmentServiceHelper.getAttachments(formId,
					new Object[] { pkId }, attachKey, enableTempAccess, dragAtm)
					.getOrDefault(String.valueOf(pkId), new ArrayList<>());
		} else {
			data = new ArrayList<>();
		}
		return data;
	}

	@Override
	@Deprecated
	public List<Map<String, Object>> getTempData(IDataModel model, String attachKey, String pageId) {
		return getTempData(model, attachKey, pageId, null);
	}

	@Override
	public List<Map<String, Object>> getTempData(IDataModel model, String attachKey, String pageId, String entityId) {
		List<Map<String, Object>> data;
		if (model instanceof BillModel) {
			String formId = StringUtils.isBlank(entityId) ? (model.getDataEntityType().getName()) : entityId;
			// Temporary attachments are looked up by page id instead of primary key.
			data = AttachmentServiceHelper.getTempAttachments(formId, pageId, attachKey);
		} else {
			data = new ArrayList<>();
		}
		return data;
	}

	@Override
	@Deprecated
	public void remove(IDataModel model, Map<String, Object> attach) {
		remove(model, attach, null);
	}

	@Override
	public void remove(IDataModel model, Map<String, Object> attach, String entityId) {
		// Unlike getData, no BillModel check is made, so the model must expose a data entity and
		// primary key; the attachment is identified by its "uid" entry.
		String formId = StringUtils.isBlank(entityId) ? (model.getDataEntityType().getName()) : entityId;
		AttachmentServiceHelper.remove(formId,
				model.getDataEntity().get(model.getDataEntityType().getPrimaryKey()), attach.get("uid"));
	}

	@Override
	@Deprecated
	public void removeTemp(IDataModel model, String pageId, Map<String, Object> attach) {
		removeTemp(model, pageId, attach, null);
	}

	@Override
	public void removeTemp(IDataModel model, String pageId, Map<String, Object> attach, String entityId) {
		String formId = StringUtils.isBlank(entityId) ? (model.getDataEntityType().getName()) : entityId;
		// Only form id, page id and uid are passed; the model's data entity is not read.
		AttachmentServiceHelper.removeTemp(formId, pageId, attach.get("uid"));
	}

	@Override
	@Deprecated
	public void upload(IDataModel model, String attachKey, List<Map<String, Object>> attachments) {
		upload(model, attachKey, attachments, null);
	}

	@Override
	public void upload(IDataModel model, String attachKey, List<Map<String, Object>> attachments, String entityId) {
		// For a non-BillModel the upload is skipped without error.
		if (model instanceof BillModel) {
			String formId = StringUtils.isBlank(entityId) ? (model.getDataEntityType().getName()) : entityId;
			AttachmentServiceHelper.upload(formId,
					model.getDataEntity().get(model.getDataEntityType().getPrimaryKey()), attachKey, attachments);
		}
	}

	@Override
	@Deprecated
	public void uploadTemp(IDataModel model, String attachKey, String pageId, List<Map<String, Object>> attachments) {
		uploadTemp(model, attachKey, pageId, attachments, null);
	}

	@Override
	public void uploadTemp(IDataModel model, String attachKey, String pageId, List<Map<String, Object>> attachments,
			String entityId) {
		if (model instanceof BillModel) {
			// A blank page id also skips the temporary upload.
			if (StringUtils.isNotBlank(pageId)) {
				String formId = StringUtils.isBlank(entityId) ? (model.getDataEntityType().getName()) : entityId;
				AttachmentServiceHelper.uploadTemp(formId, pageId, attachKey, attachments);
			}
		}
	}

	@Override
	public String getCacheJsonString(String attachKey, List<Map<String, Object>> attachments, String cacheJsonString) {
		return AttachmentServiceHelper.getCacheJsonString(attachKey, attachments, cacheJsonString);
	}

	/**
	 * Description here is a plain String, unlike the LocaleString taken by the attachment field
	 * model.
	 */
	@Override
	public void mark(String uid, String description) {
		AttachmentServiceHelper.mark(uid, description);
	}

	@Override
	public void mark(String uid, String description, String attPkId) {
		AttachmentServiceHelper.mark(uid, description, attPkId);
	}

	@Override
	public void rename(String uid, String name) {
		AttachmentServiceHelper.rename(uid, name);
	}

	@Override
	public void rename(String uid, String name, String attPkId) {
		AttachmentServiceHelper.rename(uid, name, attPkId);
	}

	@Override
	public String getTempFilePreviewUrl(String path) {
		String preViewUrl;
		try {
			// Same rule as the field model: blank or non-temporary-download paths come back as
			// given; otherwise the trailing slash is trimmed and the URL-encoded path plus
			// "&isFromCache=true" is appended.
			if (StringUtils.isBlank(path) || !path.contains("tempfile/download.do?configKey")) {
				return path;
			}

			preViewUrl = UrlService.getAttachmentPreviewUrl("");
			if (preViewUrl.endsWith("/")) {
				preViewUrl = preViewUrl.substring(0, preViewUrl.length() - 1);
			}
			preViewUrl = preViewUrl + URLEncoder.encode(path, "utf-8") + "&isFromCache=true";
		} catch (Exception e) {
			// Encoding or URL-service failures are logged and yield null.
			log.error("编码临时文件预览url失败,path = " + path);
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
