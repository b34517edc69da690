// Stand-in for the platform's metadata service: the entity type built from the form metadata.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.runner.Platform;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entity) {
        return Platform.get().entityType(entity);
    }
}
