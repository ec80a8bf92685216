package kd.taxc.common.formula.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class JsonUtils {
    /** The entries of a JSON object in their order, values as text; blank gives an empty map. */
    public static Map<String, String> strToMap(String json) {
        Map<String, String> map = new LinkedHashMap<>();
        if (StringUtils.isNotBlank(json)) {
            JSON.parseObject(json, Feature.OrderedField).forEach((k, v) -> map.put(k, v == null ? null : v.toString()));
        }
        return map;
    }
}
