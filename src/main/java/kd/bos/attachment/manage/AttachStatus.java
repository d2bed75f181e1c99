/*
 * Attachment status codes stored as single chars: USABLE is '0', LOGIC_DEL is '1'.
 */
package kd.bos.attachment.manage;

/**
 * 附件状态
 */
public enum AttachStatus {

    /**
     * 可用
     */
    USABLE('0'), LOGIC_DEL('1');
    private char code;

    AttachStatus(char code) {
        this.code = code;
    }

    public char getCode() {
        return code;
    }
}
