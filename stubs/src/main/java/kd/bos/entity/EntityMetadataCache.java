// Stand-in for the platform's EntityMetadataCache: hands out one MainEntityType per entity name.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        if (entityName == null) {
            return new MainEntityType(null);
        }
        return TYPES.computeIfAbsent(entityName, MainEntityType::new);
    }
}
