// Stand-in for the host platform's metadata DAO: a form's number from its "bos_formmeta" row.
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class MetadataDao {

    private MetadataDao() {
    }

    /** The number of the form of the id, or null when the store has none. */
    public static String getNumberById(String id) {
        DynamicObject row = id == null ? null : DataStore.get("bos_formmeta", id);
        return row == null ? null : row.getString("number");
    }
}
