package kd.data.idi.util;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.stub.Settings;
import kd.bos.util.StringUtils;

/**
 * Edition flag and licence checks; the licence answers come from the licence service.
 */
public class LicenseChecker {

    private static final String LICENSE_ITEM = "idi";
    private static final String LICENSE_ITEM_XK = "idi_xk";
    private static final String LICENSE_ITEM_FGPTAS = "fgptas";

    /** XK edition: set by the deployment (setting idi.edition=XK). */
    public static boolean isXK() {
        return "XK".equalsIgnoreCase(Settings.get("idi.edition", ""));
    }

    public static LicenseCheckResult checkLicense(boolean isXK) {
        return LicenseServiceHelper.checkLicense(isXK ? LICENSE_ITEM_XK : LICENSE_ITEM);
    }

    /** Key: licensed or not; value: the message to show when not. */
    public static Pair<Boolean, String> checkFgptasLicense(String subItem) {
        String item = StringUtils.isEmpty(subItem) ? LICENSE_ITEM_FGPTAS : LICENSE_ITEM_FGPTAS + "." + subItem;
        LicenseCheckResult result = LicenseServiceHelper.checkLicense(item);
        return new Pair<>(result.getHasLicense(), result.getMsg());
    }
}
