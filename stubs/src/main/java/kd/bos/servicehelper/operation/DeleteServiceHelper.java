// Stand-in for the host platform's delete operation service: the entities that meet the filters are
// removed from the in-memory store (the stand-in runs no operation plugins or validations).
package kd.bos.servicehelper.operation;

import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        return DataStore.delete(entityName, filters);
    }
}
