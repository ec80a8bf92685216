/*
 * Pairs each declaration main entity with its detail entity, in a static map filled by a
 * double-brace initializer.
 */
package kd.taxc.bdtaxr.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * 申报表主表 -> 明细表
 */
public class EntityV3Constant {
    public static final Map<String, String> ENTITY_V3 = new HashMap<String, String>() {
        {
            put("tpo_declare_main_tsc", "tpo_declare_detail_tsc");
            put("tpo_declare_main_tsd", "tpo_declare_detail_tsd");
        }
    };
}
