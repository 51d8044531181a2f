// Stand-in for the host platform's ORM: new ids come from the in-memory store's sequence.
package kd.bos.orm;

public class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    /** A new id for the entity. */
    public long genLongId(String entityName) {
        return DataStore.nextId();
    }
}
