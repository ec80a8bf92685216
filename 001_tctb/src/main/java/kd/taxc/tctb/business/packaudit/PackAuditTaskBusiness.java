/*
 * Reports whether pack audit is switched on and loads pack-audit tasks for a list of orgs.
 * isPackAudit finds this app's id by its number, gets the parameter view type from ParamUtil,
 * loads the app's parameters at the root org, and reads the packaudit entry.
 */
package kd.taxc.tctb.business.packaudit;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.taxc.common.param.ParamUtil;

/**
 * 打包审核任务
 */
public class PackAuditTaskBusiness {
    private static final String APP_NUMBER = "tctb";
    private static final String PACK_AUDIT = "packaudit";

    /** The pack-audit switch: a boolean parameter of this app at the root org. */
    public static boolean isPackAudit() {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", new QFilter("number", "=", APP_NUMBER).toArray());
        // If no app is registered under this number, the switch is treated as off.
        if (app == null) {
            return false;
        }
        String appId = app.getString("id");
        Map<String, Object> params = SystemParamServiceHelper.loadAppParameter(appId, ParamUtil.getViewType(appId), OrgUnitServiceHelper.getRootOrgId(), 0L);
        // String.valueOf turns a missing entry into "null", and parseBoolean accepts only "true"
        // (in any case), so an absent or other value reads as false.
        return Boolean.parseBoolean(String.valueOf(params.get(PACK_AUDIT)));
    }

    public static DynamicObject[] queryPackAuditTaskByOrgIds(List<Long> orgIds) {
        return BusinessDataServiceHelper.load("tctb_packaudit_task", "id,org", new QFilter("org", "in", orgIds).toArray());
    }
}
