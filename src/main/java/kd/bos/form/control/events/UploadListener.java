package kd.bos.form.control.events;

/**
 * Told of uploads, removals and reorders in a control.
 */
public interface UploadListener {

    /**
     * Every method has an empty default, so a listener overrides only what it needs.
     */
    default void upload(UploadEvent evt) {
    }

    default void afterUpload(UploadEvent evt) {
    }

    default void remove(UploadEvent evt) {
    }

    default void afterRemove(UploadEvent evt) {
    }

    default void afterReOrder(UploadEvent evt) {
    }
}
