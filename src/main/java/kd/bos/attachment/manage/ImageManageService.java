/*
 * Applies image rules to attachment handling: a reference is a path only if a slash remains after
 * its leading slashes, numbers are cut at the first dot, the image path-mapping table is used, and
 * new records get disk type 1. Because the inherited methods call these overrides, getAttachPath,
 * getAttachInfo, queryIdentifyWithSave and removeAttach all follow the image rules.
 * getThumbnailPathByOri builds a thumbnail path by resolving the original's number and swapping
 * its extension for the thumbnail suffix.
 */
package kd.bos.attachment.manage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Types;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.service.attachment.FileSource;

/**
 * 图片服务接口
 */
public class ImageManageService extends AttachManageService {

    /**
     *
     * @param pathOrId 原图id或者原图文件路径
     * @return 缩略图路径或者缩略图id(不处理)
     */
    public String getThumbnailPathByOri(String pathOrId) {
        if (StringUtils.isBlank(pathOrId) || isFilePath(pathOrId)) {
            return pathOrId;
        }
        if (!pathOrId.contains("_thumbnails_")) {
            return pathOrId;
        }
        // Example: /ab12_thumbnails_s.png splits at the first marker into /ab12 and
        // _thumbnails_s.png; slashes are removed from the first part, ab12 resolves to, say,
        // img/ab12.jpg, its extension is dropped and the suffix appended, giving
        // img/ab12_thumbnails_s.png.
        int index = pathOrId.indexOf("_thumbnails_");
        String uuidPath = pathOrId.substring(0, index);
        String suffix = pathOrId.substring(index);
        uuidPath = uuidPath.replace("/", "");
        String realPath = getAttachPath(uuidPath);
        // If the original does not resolve to a path, the input is returned unchanged.
        if (isFilePath(realPath) && StringUtils.isNotBlank(realPath)) {
            realPath = realPath.lastIndexOf(".") < 0 ? realPath : realPath.substring(0, realPath.lastIndexOf("."));
            return realPath + suffix;
        }
        return pathOrId;
    }

    /**
     * Same decoding and last-segment step as the base version, but everything from the first dot
     * is also dropped, so abc.png becomes abc.
     */
    @Override
    protected String handlePath(String attachNo) {
        if (StringUtils.isBlank(attachNo) || isFilePath(attachNo)) {
            return attachNo;
        }
        String fileId = attachNo;
        try {
            fileId = URLDecoder.decode(attachNo, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.error(e);
        }
        int lastIndex = fileId.lastIndexOf("/");
        if (lastIndex > -1 && fileId.length() > lastIndex + 1) {
            fileId = fileId.substring(lastIndex + 1);
        }
        if (fileId.contains(".")) {
            fileId = fileId.substring(0, fileId.indexOf("."));
        }
        return fileId;
    }

    @Override
    protected String getPathFromPathMapping(String attachNo, boolean withSave) {
        SqlParameter[] params = new SqlParameter[1];
        String sql = "select ffileid,fpath from t_bas_imagefilepathmapping where ffileid=?";
        params[0] = new SqlParameter("ffileid", Types.VARCHAR, attachNo);
        String attachPath = DB.query(DBRoute.base, sql, params, rs->{
            String path = null;
            // Only the first row is used, unlike the base lookup, which keeps the last.
            if (rs.next()) {
                path = rs.getString("fpath");
            }
            return path;
        });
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

    @Override
    protected String getDiskType() {
        return "1";
    }

    /**
     * Strips all leading slashes, then treats the value as a path only if a slash remains:
     * /img/a.png is a path, while /a.png and a.png are not.
     */
    @Override
    public boolean isFilePath(String path) {
        String resultPath=path;
        while (resultPath.startsWith("/")) {
            resultPath = resultPath.replaceFirst("/", "");
        }

        return resultPath.contains("/");
    }
}
