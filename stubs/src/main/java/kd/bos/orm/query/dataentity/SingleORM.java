// Stand-in for the platform (kd.bos): runs SQL and gives the rows keyed by column label.
package kd.bos.orm.query.dataentity;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;

public class SingleORM {
    public static DynamicObjectCollection query(String route, String sql, Object[] params) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Map<String, Object> values : DB.query(sql, params)) {
            DynamicObject row = new DynamicObject(null);
            values.forEach(row::set);
            rows.add(row);
        }
        return rows;
    }
}
