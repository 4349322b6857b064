/*
 * Plain holder for one field's entity key, field key, kind text and combo items.
 * MetadataUtil.getEntityById fills every property, and comboItems stays null for fields that
 * aren't combos.
 */
package kd.taxc.tsate.common.metadata.domain;

import java.util.List;

import kd.bos.entity.ValueMapItem;

/**
 * A field of an entity: its key, kind (e.g. "BigInt", "Combo", "Decimal", "Date") and, for a
 * combo, its items.
 */
public class EntityField {
    private String entityId;
    private String fieldId;
    private String fieldType;
    /**
     * Null for non-combo fields, so check for null before iterating.
     */
    private List<ValueMapItem> comboItems;

    public EntityField() {
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }
}
