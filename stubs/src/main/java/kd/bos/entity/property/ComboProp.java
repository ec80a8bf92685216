// Stand-in for the platform (kd.bos): a combo field with its items (value -> caption).
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

public class ComboProp extends FieldProp {
    private final Map<String, String> items = new LinkedHashMap<>();

    public ComboProp(String name, String caption, Map<String, Object> items) {
        super(name, caption, String.class);
        if (items != null) {
            items.forEach((k, v) -> this.items.put(k, String.valueOf(v)));
        }
    }

    public Map<String, String> getComboItems() {
        return items;
    }
}
