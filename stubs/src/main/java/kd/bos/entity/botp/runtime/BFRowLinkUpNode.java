// Stand-in for the host platform's node of a link-up tree: a row and the rows it was linked from.
package kd.bos.entity.botp.runtime;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class BFRowLinkUpNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final BFRowId rowId;
    private final Map<BFRowId, BFRowLinkUpNode> sNodes = new LinkedHashMap<>();

    public BFRowLinkUpNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    /** The source rows this row was linked from, each with its own sources. */
    public Map<BFRowId, BFRowLinkUpNode> getSNodes() {
        return sNodes;
    }
}
