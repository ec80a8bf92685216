// Stand-in for the platform (kd.bos): the one in-memory store of saved rows, by entity number and
// primary key. References are kept as ids and loaded as whole objects on read.
package kd.bos.orm;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

public class Store {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1000000000L);
    /** How many references deep a load follows. */
    private static final int DEPTH = 4;

    public static void clear() {
        TABLES.clear();
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** An id as the store keys it: digits as Long, other text as is; empty and 0 give null. */
    public static Object id(Object value) {
        Object v = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        String text = v == null ? "" : v.toString().trim();
        if (text.isEmpty() || "0".equals(text)) {
            return null;
        }
        return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : text;
    }

    /** Stores the object, giving a new id to it and to entry rows that have none. */
    public static void save(DynamicObject obj) {
        DynamicObject stored = detach(obj);
        TABLES.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>()).put(id(obj.getPkValue()), stored);
    }

    public static DynamicObject load(String entity, Object id) {
        return load(entity, id, DEPTH);
    }

    /** Every stored row of the entity, whole; the platform's form list holds one row per metadata file. */
    public static List<DynamicObject> rows(String entity) {
        if ("bos_formmeta".equals(entity)) {
            return formMetaRows();
        }
        return TABLES.getOrDefault(entity, new HashMap<>()).values().stream()
                .map(row -> resolve(row, DEPTH)).collect(Collectors.toList());
    }

    private static DynamicObject detach(DynamicObject obj) {
        if (id(obj.getPkValue()) == null) {
            obj.set("id", newId());
        }
        EntityType type = obj.getDataEntityType();
        DynamicObject copy = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            Object v = obj.get(p.getName());
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : (List<DynamicObject>) v) {
                    rows.add(detach(row));
                }
            } else if (p instanceof MulBasedataProp) {
                copy.set(p.getName(), ((List<DynamicObject>) v).stream().map(Store::id).collect(Collectors.toList()));
            } else {
                // A field saved empty reads back as its empty value ("" for text), as from the platform's database.
                copy.set(p.getName(), p instanceof BasedataProp ? id(v) : v == null ? ((FieldProp) p).newValue() : v);
            }
        }
        return copy;
    }

    private static DynamicObject resolve(DynamicObject stored, int depth) {
        EntityType type = stored.getDataEntityType();
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            Object v = stored.get(p.getName());
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : (List<DynamicObject>) v) {
                    rows.add(resolve(row, depth));
                }
            } else if (p instanceof MulBasedataProp) {
                DynamicObjectCollection refs = obj.getDynamicObjectCollection(p.getName());
                for (Object id : (List<Object>) v) {
                    DynamicObject ref = load(((BasedataProp) p).getBaseEntityId(), id, depth - 1);
                    if (ref != null) {
                        refs.add(ref);
                    }
                }
            } else {
                obj.set(p.getName(), p instanceof BasedataProp && v != null ? load(((BasedataProp) p).getBaseEntityId(), v, depth - 1) : v);
            }
        }
        return obj;
    }

    private static DynamicObject load(String entity, Object id, int depth) {
        if (depth < 0) {
            DynamicObject ref = new DynamicObject(null);
            ref.set("id", id);
            return ref;
        }
        if ("bos_formmeta".equals(entity)) {
            return formMetaRows().stream().filter(r -> r.getPkValue().equals(id)).findFirst().orElse(null);
        }
        DynamicObject stored = TABLES.getOrDefault(entity, new HashMap<>()).get(id(id));
        return stored == null ? null : resolve(stored, depth);
    }

    private static List<DynamicObject> formMetaRows() {
        List<DynamicObject> rows = new ArrayList<>();
        MainEntityType formMeta = EntityMetadataCache.getDataEntityType("bos_formmeta");
        for (String number : metadataNumbers()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(number);
            DynamicObject row = new DynamicObject(formMeta);
            row.set("id", number);
            row.set("number", number);
            row.set("name", type.getDisplayName() == null ? number : type.getDisplayName().toString());
            row.set("modeltype", type.getMeta().getString("model"));
            rows.add(row);
        }
        return rows;
    }

    /** The numbers of every metadata/<number>.json on the classpath, in folders or jars. */
    private static TreeSet<String> metadataNumbers() {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> urls = Store.class.getClassLoader().getResources("metadata");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                Stream<String> files = "jar".equals(url.getProtocol())
                        ? ((JarURLConnection) url.openConnection()).getJarFile().stream().map(e -> e.getName())
                                .filter(n -> n.startsWith("metadata/")).map(n -> n.substring(9))
                        : Files.list(Paths.get(url.toURI())).map(f -> f.getFileName().toString());
                files.filter(n -> n.endsWith(".json")).forEach(n -> names.add(n.substring(0, n.length() - 5)));
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return names;
    }
}
