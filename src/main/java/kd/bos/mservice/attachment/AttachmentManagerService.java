/*
 * Implements the attachment-manager hooks with fixed behaviour. beforeDoOperation ignores its
 * input and answers with an "enable" flag set to true. afterDoOperation turns each AttachmentInfo
 * into one operation-log record and saves the batch in a single call. beforeSendData hands back
 * the same list object.
 */
package kd.bos.mservice.attachment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The attachment manager: lets every operation go on, records each one in the operation log
 * (bos_attachment_oplog), and sends the attachments to the client as they are.
 */
public class AttachmentManagerService implements IAttachmentManagerService {
    private static final String OPLOG = "bos_attachment_oplog";

    @Override
    public Map<String, Object> beforeDoOperation(List<AttachmentInfo> infos, AttachmentOpType opType) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("enable", Boolean.TRUE);
        return result;
    }

    @Override
    public void afterDoOperation(List<AttachmentInfo> infos, AttachmentOpType opType) {
        List<DynamicObject> logs = new ArrayList<>(infos.size());
        Date now = new Date();
        // All records share one timestamp, and the operator comes from the request context, not
        // from the info's createUserId.
        for (AttachmentInfo info : infos) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(OPLOG);
            // Stores the enum's code, so Remove gives "3".
            log.set("OPTYPE", opType.getCode());
            log.set("ATTPKID", info.getAttPkId());
            log.set("ATTKEY", info.getAttKey());
            // A blank entity number is stored as null rather than as an empty or whitespace
            // string.
            log.set("BIZOBJ", StringUtils.isBlank(info.getEntityNum()) ? null : info.getEntityNum());
            log.set("BILLPKID", info.getBillPkId());
            log.set("FILENAME", info.getFileName());
            log.set("CLIENTTYPE", info.getClient());
            log.set("OPUSER", RequestContext.get().getUserId());
            log.set("OPTIME", now);
            logs.add(log);
        }
        // An empty input list still reaches save, with an empty array.
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    @Override
    public List<AttachmentInfo> beforeSendData(List<AttachmentInfo> infos) {
        return infos;
    }
}
