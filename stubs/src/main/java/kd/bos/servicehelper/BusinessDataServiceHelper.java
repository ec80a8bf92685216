// Stand-in for the platform (kd.bos): whole objects from the store, references as objects.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return load(entity, selectProperties, filters, null);
    }

    /** orderBy: comma-separated field paths, each optionally followed by desc. */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        // The selectProperties argument is not used here, so every stored property of each
        // matching object comes back, while the platform loads only the listed properties.
        List<DynamicObject> rows = Store.rows(entity).stream()
                .filter(r -> QFilter.testAll(r, filters == null ? null : Arrays.asList(filters))).collect(Collectors.toList());
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = (a, b) -> 0;
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                Comparator<DynamicObject> by = (a, b) -> QFilter.compare(a.get(parts[0]), b.get(parts[0]));
                order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? by.reversed() : by);
            }
            rows.sort(order);
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = load(entity, selectProperties, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject loadSingle(Object pk, MainEntityType type) {
        return Store.load(type.getName(), pk);
    }
}
