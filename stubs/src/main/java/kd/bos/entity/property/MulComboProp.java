// Stand-in for the platform (kd.bos): a multi-select combo field, its value written ",a,b,".
package kd.bos.entity.property;

import java.util.Map;

public class MulComboProp extends ComboProp {
    public MulComboProp(String name, String caption, Map<String, Object> items) {
        super(name, caption, items);
    }
}
