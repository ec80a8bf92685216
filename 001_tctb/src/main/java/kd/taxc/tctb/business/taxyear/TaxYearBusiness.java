/*
 * Runs three read-only queries over tax-regime applicable-year rows. Each one filters by a
 * different combination of id list, enabled flag and application scope.
 */
package kd.taxc.tctb.business.taxyear;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 税制适用年查询
 */
public class TaxYearBusiness {
    private static final String TCTB_TAXYEAR = "tctb_taxyear";

    public static DynamicObjectCollection QueryTaxYearByIdsAndEnable(List<Long> ids, String enable) {
        QFilter filter = new QFilter("id", "in", ids).and(new QFilter("enable", "=", enable));
        return QueryServiceHelper.query(TCTB_TAXYEAR, "id,number,group,applicationscope,enable", filter.toArray());
    }

    /** Rows of that scope that are in ids or already enabled, one per org entry. */
    public static DynamicObjectCollection QueryTaxYearByIdsAndapplicationScope(String applicationScope, List<Long> ids) {
        // The or binds to the id filter only, so scope still applies to both branches: scope AND
        // (id in ids OR enabled).
        QFilter filter = new QFilter("applicationscope", "=", applicationScope)
                .and(new QFilter("id", "in", ids).or(new QFilter("enable", "=", "1")));
        // Selecting an entry field flattens the result, so a year row with three org entries comes
        // back as three rows that share id and number.
        return QueryServiceHelper.query(TCTB_TAXYEAR, "id,number,group,enable,orgentryentity.org as org", filter.toArray());
    }

    public static DynamicObjectCollection QueryTaxYearByApplicationScopeAndEnable(String applicationScope, String enable) {
        QFilter filter = new QFilter("applicationscope", "=", applicationScope).and(new QFilter("enable", "=", enable));
        return QueryServiceHelper.query(TCTB_TAXYEAR, "group,number", filter.toArray());
    }
}
