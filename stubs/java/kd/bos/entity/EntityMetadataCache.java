// Stand-in for the platform's entity metadata cache: the entity type built from the form metadata.
package kd.bos.entity;

import kd.bos.runner.Platform;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return Platform.get().entityType(entity);
    }
}
