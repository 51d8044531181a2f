// Stand-in for the host platform's node of a link-down tree: a row and the rows linked below it.
package kd.bos.entity.botp.runtime;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class BFRowLinkDownNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final BFRowId rowId;
    private final Map<BFRowId, BFRowLinkDownNode> tNodes = new LinkedHashMap<>();

    public BFRowLinkDownNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    /** The target rows linked from this row, each with its own targets. */
    public Map<BFRowId, BFRowLinkDownNode> getTNodes() {
        return tNodes;
    }
}
