// Stand-in for the platform (kd.bos): a decimal field.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    public DecimalProp(String name, String caption) {
        super(name, caption, BigDecimal.class);
    }

    @Override
    public Object convert(Object value) {
        return value == null ? BigDecimal.ZERO : value instanceof BigDecimal ? value : new BigDecimal(value.toString());
    }
}
