/*
 * Lets a declaration type hook into message collection. A filter is chosen by its name, pre can
 * skip an entity, and the two post hooks run after each entity and after the whole message. All
 * hooks share the mutable returnMap.
 */
package kd.taxc.tsate.msmessage.collection;

import java.util.Map;

/**
 * Hooks around the collection of one declaration message, registered by {@link #name()}.
 */
public interface ISbbCollectionFilter {

    String name();

    /**
     * @return false to skip collecting this entity (sheet)
     */
    default boolean pre(String templateId, String businessId, String entityId, Map<Object, Object> returnMap) {
        // By default no entity is skipped.
        return true;
    }

    /** after one entity (sheet) was collected */
    default void post(String templateId, String businessId, String entityId, Map<Object, Object> returnMap) {
    }

    /** after the whole message was collected */
    default void post(String templateId, String businessId, Map<Object, Object> returnMap) {
    }
}
