// Stand-in for the platform's licence server. It can't be had here, so this stand-in always answers
// that no licences were bought, for every group; nothing changes that answer.
package kd.bos.license;

public class LicenseServiceHelper {
    public static int getPurchasedCount(long groupId) {
        return 0;
    }
}
