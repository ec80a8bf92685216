/*
 * Loads orgs and licence-apply bills by lists of ids; getOrgMap indexes the loaded orgs by id for
 * lookup.
 */
package kd.taxc.tctb.business.taxclicense;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织授权申请
 */
public class TaxcLicenseApplyBusiness {
    /** Org id -> bos_org row, with unifiedsocialcode. */
    public static Map<Long, DynamicObject> getOrgMap(List<Long> orgIds) {
        Map<Long, DynamicObject> map = new HashMap<>();
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id,name,unifiedsocialcode", new QFilter("id", "in", orgIds).toArray())) {
            // Ids that have no org row are simply absent from the map, so a lookup for them
            // returns null.
            map.put(org.getLong("id"), org);
        }
        return map;
    }

    public static DynamicObject[] queryTaxLicenseApplyByIds(List<Long> ids) {
        return BusinessDataServiceHelper.load("tctb_license_apply", "id,billstatus,entryentity", new QFilter("id", "in", ids).toArray());
    }
}
