// Stand-in for the host platform's metadata service: the entity types of the entity metadata cache.
package kd.bos.servicehelper;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;

public class MetadataServiceHelper {

    private MetadataServiceHelper() {
    }

    public static IDataEntityType getDataEntityType(String number) {
        return EntityMetadataCache.getDataEntityType(number);
    }
}
