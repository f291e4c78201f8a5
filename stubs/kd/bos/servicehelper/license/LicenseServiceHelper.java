// Stand-in of the host platform: the licence server. It always refuses.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    public static String getProductVersion() {
        return "2.0";
    }

    /** Checks a licence item: always refused. */
    public static LicenseCheckResult checkLicense(String item) {
        return new LicenseCheckResult(false, "没有" + item + "的许可。");
    }
}
