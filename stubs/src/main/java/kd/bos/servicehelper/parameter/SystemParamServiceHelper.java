// Stand-in for the platform (kd.bos): app parameters, in memory by app, view type, org and account book.
// Whether a parameter is group-controlled comes from the groupControl keys of its parameter form's metadata.
package kd.bos.servicehelper.parameter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class SystemParamServiceHelper {
    private static final Map<List<Object>, Map<String, Object>> PARAMS = new HashMap<>();

    public static void saveAppParameter(String appId, String viewType, long orgId, long acctBookId, Map<String, Object> values) {
        PARAMS.computeIfAbsent(Arrays.asList(appId, viewType, orgId, acctBookId), k -> new HashMap<>()).putAll(values);
    }

    public static Map<String, Object> loadAppParameter(String appId, String viewType, long orgId, long acctBookId) {
        return new HashMap<>(PARAMS.getOrDefault(Arrays.asList(appId, viewType, orgId, acctBookId), new HashMap<>()));
    }

    public static boolean isGroupControl(String formId, String paramKey) {
        MainEntityType form = EntityMetadataCache.getDataEntityType(formId);
        return form != null && form.getMeta().getJSONArray("groupControl") != null
                && form.getMeta().getJSONArray("groupControl").contains(paramKey);
    }

    public static void clear() {
        PARAMS.clear();
    }
}
