// Stand-in for the platform's DynamicObjectCollection: a plain list of entry rows / query rows.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final String entityName;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(String entityName) {
        this.entityName = entityName;
    }

    /** Appends and returns a fresh row of this entry. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entityName);
        add(row);
        return row;
    }
}
