/*
 * Records attachment metadata as bos_svc_attachment entities and resolves attachment references to
 * storage paths. A reference is either a path, as judged by isFilePath, or a number, which
 * handlePath normalizes first. Lookups go to the entity, and for numbers with no entity to a
 * path-mapping table whose hits can be registered through saveAttach. queryIdentifyWithSave and
 * removeAttach build on the same lookup, adding an MD5 content digest and a reference count. Every
 * write runs in its own new transaction, and subclasses change path detection, normalization, the
 * mapping table and the disk type by overriding the hook methods.
 */
package kd.bos.attachment.manage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.attachment.FileSource;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 统一附件接口实现
 */
public class AttachManageService implements IAttachManageService {
	private static final String ENTITY_NAME = "bos_svc_attachment";
	protected Log log = LogFactory.getLog(getClass());

	public String saveAttach(AttachInfo attachInfo) {
		// Delegates to the list form, which returns one number per input in input order, so
		// element 0 is the number for this attachment.
		List<String> attachNoList = saveAttach(Collections.singletonList(attachInfo));
		return attachNoList.get(0);
	}

	@Override
	public List<String> saveAttach(List<AttachInfo> attachList) {
		List<String> attachNoList = new ArrayList<>(attachList.size());
		List<DynamicObject> attachDyList = new ArrayList<>(attachList.size());
		// Metadata is resolved once and shared by every DynamicObject built in the loop.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(ENTITY_NAME);
		for (AttachInfo attachInfo : attachList) {
			String attachName = attachInfo.getName();

			String fileExt = attachInfo.getExt();
			// With no extension given, it is taken from after the last dot of the name and written
			// back to the AttachInfo; a name without a dot, such as readme, gives lastIndexOf -1,
			// so the whole name becomes the extension.
			if (StringUtils.isBlank(fileExt)) {
				fileExt = attachName.substring(attachName.lastIndexOf(".") + 1);
				attachInfo.setExt(fileExt);
			}

			Long attachId = attachInfo.getId();
			// A missing id is generated and written back, so the caller's AttachInfo matches the
			// saved record.
			if (attachId == null) {
				attachId = ID.genLongId();
				attachInfo.setId(attachId);
			}

			String attachNum = attachInfo.getNumber();
			// The default number is the id in lowercase hex, e.g. id 255 gives ff; an explicit
			// number, including one set by path-mapping registration, is kept as is.
			if (attachNum == null) {
				attachNum = genAttachNum(attachId);
				attachInfo.setNumber(attachNum);
			}
			// Numbers are collected in input order, which the single-item overload relies on.
			attachNoList.add(attachNum);

			Long creatorId = attachInfo.getCreatorid();
			// Creator and org default to the current request's user and org; unlike id and number,
			// these defaults are not written back to the AttachInfo.
			if (creatorId == null) {
				creatorId = RequestContext.get().getCurrUserId();
			}

			Long orgId = attachInfo.getOrgId();
			if (orgId == null) {
				orgId = RequestContext.get().getOrgId();
			}

			String bizAppId = attachInfo.getBizAppId();
			// An empty app id is stored as a single space.
			if (StringUtils.isEmpty(bizAppId)) {
				bizAppId = " ";
			}

			long attachSize = attachInfo.getSize();

			DynamicObject dyObj = new DynamicObject(dataEntityType);
			dyObj.set("id", attachId);
			dyObj.set("number", attachNum);
			dyObj.set("name", attachName);
			dyObj.set("size", attachSize);
			dyObj.set("source", attachInfo.getSource());
			dyObj.set("identify", attachInfo.getIdentify());
			dyObj.set("path", attachInfo.getPath());
			dyObj.set("ext", fileExt);
			dyObj.set("creator", creatorId);
			dyObj.set("createtime", new Date());
			dyObj.set("org", orgId);
			dyObj.set("bizappid", bizAppId);
			// New records start as USABLE, code '0', with the disk type from the getDiskType hook,
			// 0 here and 1 in ImageManageService.
			dyObj.set("enable", AttachStatus.USABLE.getCode());
			dyObj.set("status", "C");
			dyObj.set("disktype", getDiskType());
			attachDyList.add(dyObj);
		}

		//保存附件
		try (TXHandle h = TX.requiresNew()) {
			// All records of the call are saved together in a new transaction, separate from any
			// transaction the caller has open.
			SaveServiceHelper.save(attachDyList.toArray(new DynamicObject[0]));
		}
		return attachNoList;
	}

	@Override
	public String getAttachPath(String attachOriNo) {
		// Blank values and values that already look like paths are returned unchanged.
		if (StringUtils.isBlank(attachOriNo) || isFilePath(attachOriNo)) {
			return attachOriNo;
		}
		String attachNo = handlePath(attachOriNo);

		// An existing record wins; the mapping table is consulted only for numbers with no record,
		// and a hit there is registered so the next call finds the record directly.
		AttachInfo attachInfo = getAttachInfo(attachNo);
		if (attachInfo != null) {
			return attachInfo.getPath();
		}
		String attachPath = getPathFromPathMapping(attachNo, true);
		if (StringUtils.isBlank(attachPath)) {
			// With neither a record nor a mapping, the original, unnormalized reference is
			// returned.
			return attachOriNo;
		}
		return attachPath;
	}

	/**
	 * Returns the MD5 content digest for a reference, creating or completing its attachment record
	 * as needed, or null when the digest cannot be computed; the caller's attachInfo supplies the
	 * remaining fields of a new record.
	 */
	public String queryIdentifyWithSave(AttachInfo attachInfo, String queryPath) {
		String attachNo = handlePath(queryPath);
		// 兼容之前版本直接使用path作为文件标识的情况
		QFilter qFilter = new QFilter("number", "=", attachNo);
		// Matching by number or by the raw path also finds records saved with the path itself as
		// their reference.
		qFilter.or(new QFilter("path", "=", queryPath));
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_NAME, new QFilter[]{qFilter});
		if (dynamicObject != null) {
			String identify = dynamicObject.getString("identify");
			// Records registered from the path mapping carry a single-space identify, which counts
			// as blank, so their digest is computed here on first use and saved back.
			if (StringUtils.isBlank(identify)) {
				try (TXHandle h = TX.requiresNew()) {
					dynamicObject.set("identify", computeDigest(dynamicObject.getString("path")));
					SaveServiceHelper.update(dynamicObject);
				} catch (Exception e) {
					log.error("计算文件摘要失败：", e);
					return null;
				}
			}
			return dynamicObject.getString("identify");
		}

		String realPath;
		// Without a record, the path is either the reference itself or read from the mapping table
		// without registering, since the record is saved below together with its digest.
		if (isFilePath(queryPath)) {
			realPath = queryPath;
			attachInfo.setPath(queryPath);
		} else {
			attachInfo.setNumber(attachNo);
			realPath = getPathFromPathMapping(attachNo, false);
			attachInfo.setPath(realPath);
		}
		// A failure in reading the file or in saving is logged and turned into a null result.
		try {
			attachInfo.setIdentify(computeDigest(realPath));
			saveAttach(attachInfo);
		} catch (Exception e) {
			log.error("计算文件摘要失败：", e);
			return null;
		}
		return attachInfo.getIdentify();
	}

	@Override
	public AttachIdentify removeAttach(String fileNo) {
		// Default result when no record or no digest exists: count 1 and the normalized reference
		// as path.
		int refCount = 1;
		String attachNo = handlePath(fileNo);
		AttachIdentify res = new AttachIdentify();
		res.setCount(refCount);
		res.setPath(attachNo);
		// 兼容之前版本直接使用path作为文件标识的情况
		QFilter qFilter;
		if (isFilePath(attachNo)) {
			qFilter = new QFilter("path", "=", attachNo);
		} else {
			qFilter = new QFilter("number", "=", attachNo);
		}
		AttachInfo attachInfo = getAttachInfo(new QFilter[]{qFilter});
		if (attachInfo == null) {
			return res;
		}
		res.setPath(attachInfo.getPath());
		String identify = attachInfo.getIdentify();
		// The number of rows sharing both digest and path is taken before the delete below runs.
		if (StringUtils.isNotBlank(identify)) {
			refCount = getAttachRefCount(identify, attachInfo.getPath());
			res.setCount(refCount);
		}
		try (TXHandle h = TX.requiresNew()) {
			// Removes the records matching the same filter; the stored file is left for the caller
			// to release based on the returned count.
			DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{qFilter});
		}
		return res;
	}

	/**
	 * Looks up the path mapped to a number; with several rows the loop keeps the last one, and
	 * with none the result is null.
	 */
	protected String getPathFromPathMapping(String attachNo, boolean withSave) {
		SqlParameter[] params = new SqlParameter[1];
		String sql = "select ffileid,fpath from t_bas_filepathmapping where ffileid=?";
		params[0] = new SqlParameter("ffileid", Types.VARCHAR, attachNo);
		String attachPath = DB.query(DBRoute.base, sql, params, rs->{
			String path = null;
			while(rs.next()) {
				path = rs.getString("fpath");
            }
			return path;
		});
		// With withSave, a hit is registered as a new record: the name is the segment after the
		// last slash, e.g. a/b/c.pdf gives c.pdf, identify is a single space so
		// queryIdentifyWithSave fills in the digest later, and source is Unknown.
		if (StringUtils.isNotBlank(attachPath) && withSave) {
			AttachInfo attachInfo = new AttachInfo();
			attachInfo.setNumber(attachNo);
			attachInfo.setPath(attachPath);
			String fileName=attachPath.substring(attachPath.lastIndexOf("/") + 1);
			attachInfo.setName(fileName);
			attachInfo.setIdentify(" ");
			attachInfo.setSource(FileSource.Unknown.getCode());
			saveAttach(attachInfo);
		}
		return attachPath;
	}

	/**
	 * Streams the stored file through the attachment file service and returns its MD5 as lowercase
	 * hex; the stream is closed even when hashing fails.
	 */
	private String computeDigest(String path) throws IOException {
		try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
			return DigestUtils.md5Hex(inputStream);
		}
	}

	@Override
	public AttachInfo getAttachInfo(String attachNo) {
		QFilter[] qFilters;
		// Classifies the value with isFilePath, which subclasses override, so the same value may
		// be looked up by path here and by number in ImageManageService.
		if (isFilePath(attachNo)) {
			qFilters = new QFilter[]{new QFilter("path", "=", attachNo)};
		} else {
			qFilters = new QFilter[]{new QFilter("number", "=", attachNo)};
		}
		return getAttachInfo(qFilters);
	}

	private AttachInfo getAttachInfo(QFilter[] qFilters) {
		// Reads only the listed fields from the cache; returns null when no record matches.
		DynamicObject attachDyobj = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_NAME,
				"id,number,name,size,identify,source,path,disktype",
				qFilters);
		if (attachDyobj == null) {
			return null;
		}
		AttachInfo attachInfo = new AttachInfo();
		attachInfo.setId(attachDyobj.getLong("id"));
		attachInfo.setNumber(attachDyobj.getString("number"));
		attachInfo.setName(attachDyobj.getString("name"));
		// Size is read back as the long it is stored as.
		attachInfo.setSize(attachDyobj.getLong("size"));
		attachInfo.setIdentify(attachDyobj.getString("identify"));
		attachInfo.setSource(attachDyobj.getString("source"));
		attachInfo.setPath(attachDyobj.getString("path"));
		attachInfo.setDiskType(attachDyobj.getString("disktype"));
		return attachInfo;
	}

	/**
	 * Counts attachment rows having both this digest and this path; yields 0 if the query returns
	 * no row.
	 */
	private int getAttachRefCount(String identify, String path) {
		String sql = "select count(1) count from t_svc_attachment where fidentify = ? and fpath=?";
		SqlParameter[] params = new SqlParameter[2];
		params[0] = new SqlParameter("fidentify", Types.VARCHAR, identify);
		params[1] = new SqlParameter("fpath", Types.VARCHAR, path);
		return DB.query(DBRoute.base, sql, params, rs->{
			int count= 0;
			while(rs.next()) {
				count = rs.getInt("count");
            }
			return count;
		});
	}

	/**
	 * Normalizes a reference by URL-decoding it as UTF-8 and keeping the part after the last
	 * slash, e.g. docs%2Fab12 becomes docs/ab12 and then ab12, while ab12/ is kept whole because
	 * nothing follows its slash.
	 */
	protected String handlePath(String attachNo) {

		if (StringUtils.isBlank(attachNo)) {
			return attachNo;
		}

		// 如果是文件路径则不作处理
		if (isFilePath(attachNo)) {
			return attachNo;
		}

		// 截取返回的ImageUrl地址
		try {
			attachNo = URLDecoder.decode(attachNo, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// On a decoding failure the value stays undecoded and processing continues.
			log.error(e);
		}
		int lastIndex = attachNo.lastIndexOf('/');
		if (lastIndex > -1 && attachNo.length() > lastIndex + 1) {
			attachNo = attachNo.substring(lastIndex + 1);
		}
		return attachNo;
	}

	/**
	 * Any dot, ampersand or equals sign marks a value as a path; generated hex numbers contain
	 * none of these.
	 */
	public boolean isFilePath(String attachNo) {
		return attachNo.contains(".") || attachNo.contains("&") || attachNo.contains("=");
	}

	/**
	 * Disk type stored on new records; ImageManageService returns 1 instead.
	 */
	protected String getDiskType() {
		return "0";
	}

	private String genAttachNum(Long attachId) {
		return Long.toHexString(attachId);
	}
}
