/*
 * Groups an entity's EntityField list with its comma-separated select list. fieldList starts empty
 * rather than null, but setFieldList replaces it with whatever list is passed, null included.
 */
package kd.taxc.tsate.common.metadata.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields of an entity: the field list and the comma separated select list of all fields.
 */
public class EntityInfo {
    private String entityId;
    private List<EntityField> fieldList = new ArrayList<>();
    /**
     * Null until set; MetadataUtil builds it from the same keys as the field list.
     */
    private String allFields;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<EntityField> getFieldList() {
        return fieldList;
    }

    public void setFieldList(List<EntityField> fieldList) {
        this.fieldList = fieldList;
    }

    public String getAllFields() {
        return allFields;
    }

    public void setAllFields(String allFields) {
        this.allFields = allFields;
    }
}
