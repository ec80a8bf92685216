// Stand-in for the platform (kd.bos): an integer field, held as Integer or Long.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp(String name, String caption, Class<?> type) {
        super(name, caption, type);
    }

    @Override
    public Object convert(Object value) {
        long v = value == null || value.toString().trim().isEmpty() ? 0L
                : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
        return getPropertyType() == Long.class ? (Object) v : (Object) (int) v;
    }
}
