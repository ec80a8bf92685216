package kd.taxc.tctb.business.taxclicense;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.LicenseServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.common.util.StringUtil;

/**
 * 组织授权
 */
public class TaxcLicenseBusiness {
    private static final String TCTB_LICENSE = "tctb_license";

    public static DynamicObject queryTaxLicenseGroupById(long id) {
        return BusinessDataServiceHelper.loadSingle("tctb_license_group", "id,number,name", new QFilter("id", "=", id).toArray());
    }

    public static DynamicObject[] queryTaxLicenseByIds(List<Long> ids) {
        return BusinessDataServiceHelper.load(TCTB_LICENSE, "id,orgid,licensestatus,group", new QFilter("id", "in", ids).toArray());
    }

    /** Names the orgs of these licences that have no unified social credit code. */
    public static Optional<String> checkUnifiedsocialcode(DynamicObject[] licenses) {
        List<String> names = Stream.of(licenses).filter(v -> StringUtil.isBlank(v.getString("orgid.unifiedsocialcode")))
                .map(v -> v.getString("orgid.name")).collect(Collectors.toList());
        if (names.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(String.format(ResManager.loadKDString("组织%s未维护统一社会信用代码，请先维护。", "TaxcLicenseBusiness_0", "taxc-tctb-business", new Object[0]),
                StringUtil.join(names, "、")));
    }

    /** Refuses licences that are in an application bill not yet audited. */
    public static Optional<String> checkOnTheWay(List<Long> ids) {
        QFilter filter = new QFilter("entryentity.licenseid", "in", ids).and(new QFilter("billstatus", "!=", "C"));
        DynamicObject[] bills = BusinessDataServiceHelper.load("tctb_license_apply", "id,billno", filter.toArray());
        if (bills.length == 0) {
            return Optional.empty();
        }
        return Optional.of(String.format(ResManager.loadKDString("所选组织存在未审核的申请单%s，请先处理。", "TaxcLicenseBusiness_1", "taxc-tctb-business", new Object[0]),
                Stream.of(bills).map(v -> v.getString("billno")).collect(Collectors.joining("、"))));
    }

    /**
     * New authorisations need licences: those bought for the group (from the licence server), less
     * those granted (status B) in the group, plus the ones being cancelled, must cover applyCount.
     */
    public static Optional<String> checkLicenseEnough(long groupId, int applyCount, int cancelCount) {
        if (applyCount <= 0) {
            return Optional.empty();
        }
        int bought = LicenseServiceHelper.getPurchasedCount(groupId);
        // 38 stands for the group 38 and every group whose id starts with 380
        String group = String.valueOf(groupId);
        int granted = (int) Stream.of(BusinessDataServiceHelper.load(TCTB_LICENSE, "id,group", new QFilter("licensestatus", "=", "B").toArray()))
                .map(v -> String.valueOf(v.getLong("group.id"))).filter(g -> g.equals(group) || groupId == 38 && g.startsWith("380")).count();
        if (bought - granted + cancelCount >= applyCount) {
            return Optional.empty();
        }
        return Optional.of(String.format(ResManager.loadKDString("授权名额不足：已购买%1$s个，已授权%2$s个，本次申请授权%3$s个。", "TaxcLicenseBusiness_2", "taxc-tctb-business", new Object[0]),
                bought, granted, applyCount));
    }
}
