// Stand-in for the host platform's attachment field service. The stand-in keeps no uploads in a
// page's temporary store: an attachment a page holds is already a stored row, so there is nothing
// left to save.
package kd.bos.servicehelper.attachment;

public class AttachmentFieldServiceHelper {

    private AttachmentFieldServiceHelper() {
    }

    /** Saves the attachments uploaded on the page for good. */
    public static void saveTempAttachments(String pageId) {
        // nothing is kept per page
    }
}
