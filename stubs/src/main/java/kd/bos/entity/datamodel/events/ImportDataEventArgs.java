// Stand-in for the host platform's import event of one row: the row's source data; a plugin may
// cancel it with messages.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class ImportDataEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient Map<String, Object> sourceData;
    private final List<String> cancelMessages = new ArrayList<>();
    private boolean cancel;

    public ImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    /** Records why a row (by index and row number) is not imported. */
    public void addCancelMessage(int index, int rowNum, String message) {
        cancelMessages.add(message);
    }

    /** Stand-in internals: the messages added. */
    public List<String> getCancelMessages() {
        return cancelMessages;
    }

    /** Stand-in internals: whether the import of the row is cancelled. */
    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
