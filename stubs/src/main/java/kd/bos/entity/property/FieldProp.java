// Stand-in for the platform (kd.bos): a field of an entity; this base holds text.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final LocaleString displayName;
    private final Class<?> propertyType;
    private Object defaultValue;

    public FieldProp(String name, String caption, Class<?> propertyType) {
        this.name = name;
        this.displayName = caption == null ? null : new LocaleString(caption);
        this.propertyType = propertyType;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    /** The metadata's default value of the field, given to a new object. */
    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The value of a new object. */
    public Object newValue() {
        return convert(defaultValue);
    }

    /** Turns a value set by a plug-in or a user into this field's type. */
    public Object convert(Object value) {
        return value == null ? "" : value.toString();
    }
}
