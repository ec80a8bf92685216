// Stand-in for the platform (kd.bos): an entry of the main entity, holding its rows.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;

public class EntryProp extends FieldProp {
    private final EntityType itemType;

    public EntryProp(String name, EntityType itemType) {
        super(name, null, DynamicObjectCollection.class);
        this.itemType = itemType;
    }

    @Override
    public Object newValue() {
        return new DynamicObjectCollection(itemType);
    }

    @Override
    public Object convert(Object value) {
        return value;
    }
}
