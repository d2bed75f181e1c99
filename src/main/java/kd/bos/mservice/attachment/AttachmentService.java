package kd.bos.mservice.attachment;

import java.util.Map;

import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceSvcFactory;

/**
 * The attachment settings are the parameters of the attachment setting form.
 */
public class AttachmentService implements IAttachmentService {

    @Override
    public Map<String, Object> getAttSetting() {
        IParameterReaderService reader = (IParameterReaderService) ServiceSvcFactory.getService(IParameterReaderService.class);
        // The key is the number of the attachment setting form, so renaming that form changes
        // every lookup made here.
        return reader.loadPublicParameterFromCache("bos_attachmentsetting");
    }
}
