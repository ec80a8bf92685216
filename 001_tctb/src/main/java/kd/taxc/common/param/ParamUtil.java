package kd.taxc.common.param;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.taxc.common.util.DBUtils;

/**
 * 应用参数工具
 */
public class ParamUtil {
    /** Whether that parameter of that parameter form is group-controlled. */
    public static boolean isGroupControl(String formId, String paramKey) {
        return SystemParamServiceHelper.isGroupControl(formId, paramKey);
    }

    /**
     * The value to save for a plan's parameter row: the numbers of the picked values, written ",k1,k2,"
     * for a multiple parameter, else the single number (null when none).
     */
    public static Object getParamValue(DynamicObject paramRow) {
        StringBuilder keys = new StringBuilder(",");
        String first = null;
        for (DynamicObject value : paramRow.getDynamicObjectCollection("paramvalue")) {
            keys.append(value.getString("number")).append(',');
            first = first == null ? value.getString("number") : first;
        }
        return "1".equals(paramRow.getString("paramname.ismultiple")) ? keys.toString() : first;
    }

    /** The view type of the app's parameters, from its enabled parameter console row. */
    public static String getViewType(String appId) {
        List<Map<String, Object>> rows = DBUtils.query("SELECT FVIEWTYPE FROM t_bas_sysparaconsole WHERE FAPPID = ? AND FENABLED = '1'", new Object[]{appId});
        return rows.isEmpty() ? null : (String) rows.get(0).get("FVIEWTYPE");
    }
}
