package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Attachments that were downloaded; from the panel as maps, from the field as records by key.
 */
public class AttachmentDownLoadEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    /**
     * Holds a List of maps or a Map of records by key, depending on the constructor, so readers
     * check with instanceof before casting.
     */
    private final Object attachments;

    public AttachmentDownLoadEvent(Object source, List<Map<String, Object>> attachments) {
        super(source);
        this.attachments = attachments;
    }

    public AttachmentDownLoadEvent(Object source, Map<Object, DynamicObject> attachments) {
        super(source);
        this.attachments = attachments;
    }

    public Object getAttachments() {
        return attachments;
    }
}
