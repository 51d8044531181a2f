// Stand-in for the host platform's BOTP table definition: a table id and the entity (and entity
// key: the entity number itself for the main table) whose rows it holds.
package kd.bos.entity.botp.runtime;

public class TableDefine {

    private final Long tableId;
    private final String entityNumber;
    private final String entityKey;

    public TableDefine(Long tableId, String entityNumber, String entityKey) {
        this.tableId = tableId;
        this.entityNumber = entityNumber;
        this.entityKey = entityKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

}
