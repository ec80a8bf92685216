// Stand-in for the platform (kd.bos): the rows of an entry, or a list of flat query rows.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.EntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final EntityType type;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(EntityType type) {
        this.type = type;
    }

    /** Adds a row of the entry's type; entry rows carry seq from 1. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        row.set("seq", size() + 1);
        add(row);
        return row;
    }
}
