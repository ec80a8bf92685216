/*
 * Builds a new map on each call from short codes to labels, with each label looked up by its
 * resource key in the taxc-tctb-business resources. Callers may change the returned map without
 * affecting later calls.
 */
package kd.taxc.common.constant;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 税种卡片常量
 */
public class TaxConstant {
    /** Code -> label: taxpayer types, declaration deadlines and farm-produce deduction types. */
    public static Map<String, String> getTaxTypeCardMap() {
        // A LinkedHashMap keeps insertion order, so iteration yields the taxpayer types, then the
        // deadlines, then the deduction methods, exactly as put below.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("ybnsr", ResManager.loadKDString("一般纳税人", "TaxConstant_0", "taxc-tctb-business", new Object[0]));
        map.put("xgmnsr", ResManager.loadKDString("小规模纳税人", "TaxConstant_1", "taxc-tctb-business", new Object[0]));
        map.put("ajsb", ResManager.loadKDString("按季申报", "TaxConstant_2", "taxc-tctb-business", new Object[0]));
        map.put("aysb", ResManager.loadKDString("按月申报", "TaxConstant_3", "taxc-tctb-business", new Object[0]));
        map.put("bsy", ResManager.loadKDString("不适用", "TaxConstant_4", "taxc-tctb-business", new Object[0]));
        map.put("trccf", ResManager.loadKDString("投入产出法", "TaxConstant_5", "taxc-tctb-business", new Object[0]));
        map.put("cbf", ResManager.loadKDString("成本法", "TaxConstant_6", "taxc-tctb-business", new Object[0]));
        map.put("czf", ResManager.loadKDString("参照法", "TaxConstant_7", "taxc-tctb-business", new Object[0]));
        return map;
    }
}
