package kd.data.idi.util;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class IDIPermissionHelper {

    /** The permission item "查询" (query). */
    private static final String PERMITEM_QUERY = "47150e89000000ac";

    /** Whether the current user may query the entity. */
    public static boolean hasQueryPermission(String entityNumber) {
        return PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(), "idi", entityNumber, PERMITEM_QUERY);
    }
}
