package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

/**
 * Before an attachment is removed: a listener may cancel the removal, with a message for the user.
 */
public class BeforeAttachmentRemoveEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    /**
     * The map given is kept and returned as is, so a listener's changes reach the caller's map.
     */
    private final Map<String, Object> attach;
    /**
     * False until a listener sets it, so the removal goes on by default; msg stays null until set.
     */
    private boolean cancel;
    private String msg;

    public BeforeAttachmentRemoveEvent(Object source, Map<String, Object> attach) {
        super(source);
        this.attach = attach;
    }

    public Map<String, Object> getAttach() {
        return attach;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
