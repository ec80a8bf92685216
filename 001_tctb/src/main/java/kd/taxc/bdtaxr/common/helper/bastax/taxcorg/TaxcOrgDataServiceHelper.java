package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 税务组织
 */
public class TaxcOrgDataServiceHelper {
    /** The tax-organisation rows of those orgs: id (the org id) and org.name. */
    public static TaxResult<List<DynamicObject>> queryTaxcOrgByOrgIds(List<Long> orgIds) {
        return new TaxResult<>(QueryServiceHelper.query("bos_org", "id,name as org.name", new QFilter("id", "in", orgIds).toArray()));
    }
}
