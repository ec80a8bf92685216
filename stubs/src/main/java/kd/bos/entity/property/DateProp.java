// Stand-in for the platform (kd.bos): a date field; text is read as yyyy-MM-dd[ HH:mm:ss].
package kd.bos.entity.property;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateProp extends FieldProp {
    public DateProp(String name, String caption) {
        super(name, caption, Date.class);
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Date || value.toString().trim().isEmpty()) {
            return value instanceof Date ? value : null;
        }
        String text = value.toString().trim();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }
}
