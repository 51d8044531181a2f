// Stand-in for the host platform's id of a linked row: the main table of its bill, its entry row
// (0 for the bill as a whole) and its bill.
package kd.bos.entity.botp.runtime;

import java.io.Serializable;
import java.util.Objects;

public class BFRowId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long mainTableId;
    private final Long entryId;
    private final Long billId;

    public BFRowId(Long mainTableId, Long entryId, Long billId) {
        this.mainTableId = mainTableId;
        this.entryId = entryId;
        this.billId = billId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public Long getBillId() {
        return billId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BFRowId)) {
            return false;
        }
        BFRowId other = (BFRowId) o;
        return Objects.equals(mainTableId, other.mainTableId) && Objects.equals(entryId, other.entryId)
                && Objects.equals(billId, other.billId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mainTableId, entryId, billId);
    }

    @Override
    public String toString() {
        return mainTableId + "." + billId + "." + entryId;
    }
}
