package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Attachments that were previewed; from the panel as maps, from the field as records by key.
 */
public class AttachmentPreviewEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    /**
     * Holds a List of maps or a Map of records by key, depending on the constructor, so readers
     * check with instanceof before casting.
     */
    private final Object attachments;

    public AttachmentPreviewEvent(Object source, List<Map<String, Object>> attachments) {
        super(source);
        this.attachments = attachments;
    }

    public AttachmentPreviewEvent(Object source, Map<Object, DynamicObject> attachments) {
        super(source);
        this.attachments = attachments;
    }

    public Object getAttachments() {
        return attachments;
    }
}
