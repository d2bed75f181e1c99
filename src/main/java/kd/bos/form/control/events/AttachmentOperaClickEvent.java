package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * A click on an operation button added to the attachments: its key and the client's arguments.
 */
public class AttachmentOperaClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    /**
     * Matches the key of the AttachBtnOption whose button was clicked.
     */
    private final String operaKey;
    /**
     * Typed Object; a listener casts it to the shape its button sends.
     */
    private final Object args;

    public AttachmentOperaClickEvent(Object source, String operaKey, Object args) {
        super(source);
        this.operaKey = operaKey;
        this.args = args;
    }

    public String getOperaKey() {
        return operaKey;
    }

    public Object getArgs() {
        return args;
    }
}
