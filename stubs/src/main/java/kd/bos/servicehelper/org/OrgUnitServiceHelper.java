// Stand-in for the platform (kd.bos): the org tree; its root is org 100000.
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {
    public static long getRootOrgId() {
        return 100000L;
    }
}
