// Stand-in for the platform (kd.bos): a form's main entity, read from metadata/<number>.json.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {
    private final JSONObject meta;
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

    public MainEntityType(String number, JSONObject meta) {
        super(number, meta.getString("caption"));
        this.meta = meta;
        allEntities.put(number, this);
    }

    /** The main entity first, then the entries. */
    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    /** Header and entry fields. */
    public IDataEntityProperty findProperty(String name) {
        for (EntityType type : allEntities.values()) {
            IDataEntityProperty p = type.findOwn(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /** The entry that holds the field; null for a header field. */
    public String findEntry(String name) {
        if (findOwn(name) != null) {
            return null;
        }
        for (EntityType type : allEntities.values()) {
            if (type.findOwn(name) != null) {
                return type.getName();
            }
        }
        return null;
    }

    /** The metadata's form part: model, plugins, listPlugins, controls, operations, tree, groupControl. */
    public JSONObject getMeta() {
        return meta;
    }

    /** An operation as {type, plugins, validators}; null when the form has none of that key. */
    public JSONObject getOperation(String key) {
        Object op = meta.getJSONObject("operations") == null ? null : meta.getJSONObject("operations").get(key);
        if (op instanceof String) {
            JSONObject o = new JSONObject();
            o.put("type", op);
            return o;
        }
        return (JSONObject) op;
    }
}
