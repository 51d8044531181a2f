package kd.bos.workflow.component.approvalrecord;

/**
 * An attachment of an approval record, by its id in the attachments ("bd_attachment").
 */
public class ApprovalAttachmentInfo {

    /**
     * The id is held as a string and is null until set.
     */
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
