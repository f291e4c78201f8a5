// Stand-in of the host platform: string helpers.
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {

    public static boolean isNumericString(String s) {
        return s != null && s.matches("-?\\d+(\\.\\d+)?");
    }
}
