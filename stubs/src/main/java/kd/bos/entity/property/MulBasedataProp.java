// Stand-in for the platform (kd.bos): references to several rows of a base entity.
package kd.bos.entity.property;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class MulBasedataProp extends BasedataProp {
    public MulBasedataProp(String name, String caption, String baseEntityId) {
        super(name, caption, baseEntityId, DynamicObjectCollection.class);
    }

    @Override
    public Object convert(Object value) {
        DynamicObjectCollection refs = new DynamicObjectCollection();
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : null;
        if (items != null) {
            for (Object item : items) {
                Object ref = super.convert(item);
                if (ref != null) {
                    refs.add((DynamicObject) ref);
                }
            }
        }
        return refs;
    }
}
