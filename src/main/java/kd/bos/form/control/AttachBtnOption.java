package kd.bos.form.control;

import java.io.Serializable;

/**
 * An operation button added to each attachment: its key, raised back in attachOperaClick, and its
 * text.
 */
public class AttachBtnOption implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Both are final; an option cannot be renamed, only replaced by a new one.
     */
    private final String key;
    private final String text;

    public AttachBtnOption(String key, String text) {
        this.key = key;
        this.text = text;
    }

    public String getKey() {
        return key;
    }

    public String getText() {
        return text;
    }
}
