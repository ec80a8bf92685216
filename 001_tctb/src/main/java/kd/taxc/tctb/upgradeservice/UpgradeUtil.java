package kd.taxc.tctb.upgradeservice;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 税种变更记录
 */
public class UpgradeUtil {
    /**
     * The tax-category change records of the org ("orgid") and tax type ("type"): "sorted" is the latest,
     * "sortedTime" every change date, ascending.
     */
    public static Map<String, Object> getSortedDynamicObject(Map<String, Object> customParams) {
        QFilter filter = new QFilter("org", "=", customParams.get("orgid")).and(new QFilter("type", "=", customParams.get("type")));
        DynamicObject[] records = BusinessDataServiceHelper.load("tctb_tax_change_record", "id,taxstartdate", filter.toArray(), "taxstartdate");
        Map<String, Object> sorted = new HashMap<>();
        sorted.put("sorted", records.length == 0 ? null : records[records.length - 1]);
        sorted.put("sortedTime", Stream.of(records).map(r -> r.getDate("taxstartdate")).collect(Collectors.toList()));
        return sorted;
    }
}
