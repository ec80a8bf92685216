package kd.taxc.license;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织授权工具
 */
public class LicenseGroupUtil {
    /** The newest ver among the org licence rows; 0 when there are none. */
    public static int getVersion() {
        DynamicObjectCollection rows = QueryServiceHelper.query("tctb_license", "ver", null, "ver desc");
        return rows.isEmpty() ? 0 : rows.get(0).getInt("ver");
    }
}
