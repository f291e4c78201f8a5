// Stand-in of the host platform: permission service; everything is granted unless a test denies it.
package kd.bos.servicehelper.permission;

import java.util.HashSet;
import java.util.Set;

public class PermissionServiceHelper {

    private static final Set<String> DENIED = new HashSet<>();

    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        return !DENIED.contains(entityNum + "/" + permItemId);
    }

    /** Test hook: denies a permission item on an entity to every user. */
    public static void deny(String entityNum, String permItemId) {
        DENIED.add(entityNum + "/" + permItemId);
    }

    /** Test hook: grants everything again. */
    public static void reset() {
        DENIED.clear();
    }
}
