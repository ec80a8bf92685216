// Stand-in for the platform (kd.bos): a check box field; "1" and "true" are true.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp(String name, String caption) {
        super(name, caption, Boolean.class);
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof Boolean) {
            return value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }
}
