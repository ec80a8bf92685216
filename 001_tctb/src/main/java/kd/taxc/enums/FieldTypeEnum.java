/*
 * Links the field-type keys used when choosing fields to the property class such a field must
 * have: DateProp for date fields, and IntegerProp for both year and month fields.
 */
package kd.taxc.enums;

import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.IntegerProp;

/**
 * 字段选择类型与属性类型的对应
 */
public enum FieldTypeEnum {
    DATEFIELD("datefield", DateProp.class),
    YEARFIELD("yearfield", IntegerProp.class),
    MONTHFIELD("monthfield", IntegerProp.class);

    private final String fieldType;
    private final Class<?> classType;

    FieldTypeEnum(String fieldType, Class<?> classType) {
        this.fieldType = fieldType;
        this.classType = classType;
    }

    /** The property class of that field type; null for any other type. */
    public static Class<?> getClassTypeByfieldType(String fieldType) {
        for (FieldTypeEnum e : values()) {
            // equals is called on the constant's key, so a null argument matches nothing and the
            // method returns null.
            if (e.fieldType.equals(fieldType)) {
                return e.classType;
            }
        }
        return null;
    }
}
