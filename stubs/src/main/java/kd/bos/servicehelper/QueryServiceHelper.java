// Stand-in for the platform (kd.bos): flat rows. Each selected field ("a.b" or "a.b as c") becomes a
// property named as written or by its alias; a reference gives its id; selecting an entry field gives
// one row per entry row.
package kd.bos.servicehelper;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        String[] fields = selectFields.split(",");
        String entry = null;
        for (String field : fields) {
            String path = field.trim().split("\\s+")[0];
            if (path.contains(".") && type.getAllEntities().containsKey(path.substring(0, path.indexOf('.')))) {
                entry = path.substring(0, path.indexOf('.'));
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject obj : BusinessDataServiceHelper.load(entity, selectFields, filters, orderBy)) {
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null) : obj.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows) {
                DynamicObject row = new DynamicObject(null);
                for (String field : fields) {
                    String[] parts = field.trim().split("\\s+");
                    String path = parts[0];
                    Object v = entry != null && path.startsWith(entry + ".") ? entryRow.get(path.substring(entry.length() + 1)) : obj.get(path);
                    row.set(parts.length == 3 ? parts[2] : path, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
                result.add(row);
            }
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
