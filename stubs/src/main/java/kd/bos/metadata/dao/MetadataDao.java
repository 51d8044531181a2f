// Stand-in for the host platform's metadata access: a form's metadata is its "bos_formmeta" row of
// the in-memory store.
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class MetadataDao {

    private MetadataDao() {
    }

    /** The number of the form with the metadata id, or null. */
    public static String getNumberById(String id) {
        DynamicObject row = DataStore.get("bos_formmeta", id);
        return row == null ? null : row.getString("number");
    }
}
