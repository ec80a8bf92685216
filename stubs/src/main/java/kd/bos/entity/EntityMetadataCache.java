// Stand-in for the platform (kd.bos): entity types read from metadata/<number>.json on the classpath.
// A field is "type[:target][|caption]" (text, date, integer, long, decimal, boolean, combo, mulcombo,
// basedata:entity, mulbasedata:entity) or {type, caption, items, default} for combos and defaults.
package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    /** The entity type of that number; null when there is no metadata for it. */
    public static MainEntityType getDataEntityType(String number) {
        return number == null ? null : CACHE.computeIfAbsent(number, EntityMetadataCache::read);
    }

    private static MainEntityType read(String number) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
            if (in == null) {
                return null;
            }
            JSONObject meta = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            MainEntityType type = new MainEntityType(number, meta);
            addFields(type, meta.getJSONObject("fields"));
            JSONObject entries = meta.getJSONObject("entries");
            if (entries != null) {
                for (String key : entries.keySet()) {
                    EntityType entry = new EntityType(key, entries.getJSONObject(key).getString("caption"));
                    entry.getProperties().add(new IntegerProp("seq", null, Integer.class));
                    addFields(entry, entries.getJSONObject(key).getJSONObject("fields"));
                    type.getProperties().add(new EntryProp(key, entry));
                    type.getAllEntities().put(key, entry);
                }
            }
            return type;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void addFields(EntityType type, JSONObject fields) {
        type.getProperties().add(new IntegerProp("id", null, Long.class));
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            JSONObject spec = f.getValue() instanceof JSONObject ? (JSONObject) f.getValue() : null;
            String kind = spec == null ? f.getValue().toString() : spec.getString("type");
            String caption = spec == null ? null : spec.getString("caption");
            String target = null;
            if (kind.contains("|")) {
                caption = kind.substring(kind.indexOf('|') + 1);
                kind = kind.substring(0, kind.indexOf('|'));
            }
            if (kind.contains(":")) {
                target = kind.substring(kind.indexOf(':') + 1);
                kind = kind.substring(0, kind.indexOf(':'));
            }
            Map<String, Object> items = spec == null ? null : spec.getJSONObject("items");
            FieldProp prop = newProp(f.getKey(), kind, caption, target, items);
            prop.setDefaultValue(spec == null ? null : spec.get("default"));
            type.getProperties().add(prop);
        }
    }

    private static FieldProp newProp(String name, String kind, String caption, String target, Map<String, Object> items) {
        switch (kind) {
            case "date":
                return new DateProp(name, caption);
            case "integer":
                return new IntegerProp(name, caption, Integer.class);
            case "long":
                return new IntegerProp(name, caption, Long.class);
            case "decimal":
                return new DecimalProp(name, caption);
            case "boolean":
                return new BooleanProp(name, caption);
            case "combo":
                return new ComboProp(name, caption, items);
            case "mulcombo":
                return new MulComboProp(name, caption, items);
            case "basedata":
                return new BasedataProp(name, caption, target, DynamicObject.class);
            case "mulbasedata":
                return new MulBasedataProp(name, caption, target);
            default:
                return new FieldProp(name, caption, String.class);
        }
    }
}
