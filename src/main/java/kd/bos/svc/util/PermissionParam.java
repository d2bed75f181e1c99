package kd.bos.svc.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.attachment.DisposableUrlParam;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * One-time attachment links: the download's path and permission check are kept in the cache for
 * two hours under a new id.
 */
public class PermissionParam {

    public static String genCustomAttacId(DisposableUrlParam param) {
        // Without hyphens the UUID is 32 hex characters.
        String id = UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> check = new HashMap<>(4);
        check.put("path", param.getPath());
        check.put("entityNum", param.getEntityNum());
        check.put("billPkId", param.getPkId());
        check.put("permissionItemId", param.getPermItem());
        // Stored under "customAttachId:" plus the id for 7200 seconds, so whatever reads it must
        // use the same prefix and expects it gone after two hours.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true))
            .put("customAttachId:" + id, SerializationUtils.toJsonString(check), 7200);
        return id;
    }
}
