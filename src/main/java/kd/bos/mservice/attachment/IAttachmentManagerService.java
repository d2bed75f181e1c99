package kd.bos.mservice.attachment;

import java.util.List;
import java.util.Map;

/**
 * Told of attachment operations: before one (it may refuse it) and after it (it records it), and
 * of the attachments about to be sent to the client.
 */
public interface IAttachmentManagerService {

    /**
     * @return "enable" (Boolean, whether the operation may go on) and, when refused, "cancleMsg"
     */
    Map<String, Object> beforeDoOperation(List<AttachmentInfo> infos, AttachmentOpType opType);

    /**
     * Called once the operation is done; ImageOperateService calls it with Remove after the file
     * and its mapping are gone.
     */
    void afterDoOperation(List<AttachmentInfo> infos, AttachmentOpType opType);

    List<AttachmentInfo> beforeSendData(List<AttachmentInfo> infos);
}
