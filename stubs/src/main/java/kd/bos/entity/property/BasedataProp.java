// Stand-in for the platform (kd.bos): a reference to a row of a base entity; an id is loaded from the store.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;

public class BasedataProp extends FieldProp {
    private final String baseEntityId;

    public BasedataProp(String name, String caption, String baseEntityId, Class<?> type) {
        super(name, caption, type);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        Object id = Store.id(value);
        return id == null ? null : Store.load(baseEntityId, id);
    }
}
