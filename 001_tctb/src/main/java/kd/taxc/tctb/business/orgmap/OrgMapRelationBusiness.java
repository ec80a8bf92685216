package kd.taxc.tctb.business.orgmap;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织映射关系
 */
public class OrgMapRelationBusiness {
    /** Tax categories (number, name) keyed by the text of keyField; only enabled ones when enable is true. */
    public static Map<String, DynamicObject> getTaxCategoryMap(String keyField, boolean enable) {
        QFilter[] filters = enable ? new QFilter("enable", "=", "1").toArray() : null;
        Map<String, DynamicObject> map = new HashMap<>();
        for (DynamicObject category : QueryServiceHelper.query("tctb_taxcategory", "id,number,name", filters)) {
            map.put(category.getString(keyField), category);
        }
        return map;
    }
}
