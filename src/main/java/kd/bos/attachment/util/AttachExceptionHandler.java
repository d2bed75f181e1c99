package kd.bos.attachment.util;

import kd.bos.exception.KDException;
import kd.bos.form.IFormView;

/**
 * Handles an error raised while an attachment or image is worked on: the user is told, and the
 * work stops.
 */
public class AttachExceptionHandler {

    /**
     * @return true: the error was shown, and the caller stops
     */
    public static boolean dealException(KDException e, IFormView view, String entityNum, String permItem) {
        // The exception's own message is shown as it stands.
        view.showErrorNotification(e.getMessage());
        // Always true: every error is shown, and every caller stops.
        return true;
    }
}
