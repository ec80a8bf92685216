package kd.taxc.common.db.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.common.util.DateUtils;

/**
 * 一般纳税人增值税申报表
 */
public class YbnsrService {
    private static final String ENTITY = "tcvat_ybnsr_return";

    /**
     * The return of that org and type whose period lies within [startDate, endDate] (yyyy-MM-dd), each
     * extra entry an equality filter; index is the position among matches by period; null when none.
     */
    public static DynamicObject queryYbnsrDateRange(String orgId, String type, String startDate, String endDate, int index, Map<String, Object> extra) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("type", "=", type));
        filters.add(new QFilter("skssqq", ">=", DateUtils.stringToDate(startDate, "yyyy-MM-dd")));
        filters.add(new QFilter("skssqz", "<=", DateUtils.stringToDate(endDate, "yyyy-MM-dd")));
        extra.forEach((field, value) -> filters.add(new QFilter(field, "=", value)));
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "id,org,type,skssqq,skssqz", filters.toArray(new QFilter[0]), "skssqq");
        return index < rows.length ? rows[index] : null;
    }
}
