// Stand-in of the host platform: network locks of forms (in memory, held per page).
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.mutex.impl.MutexLockInfo;

public class MutexHelper {
    private static final Map<String, String> LOCKS = new HashMap<>();

    /** Takes the lock for the view; refuses, telling why, when another page holds it. */
    public static boolean require(IFormView view, MutexLockInfo info, StringBuilder failInfo) {
        String owner = LOCKS.putIfAbsent(info.getKey(), view.getPageId());
        if (owner == null || owner.equals(view.getPageId())) {
            return true;
        }
        failInfo.append("数据已被锁定: ").append(info.getKey());
        return false;
    }

    public static void releaseAll(String pageId) {
        LOCKS.values().removeIf(pageId::equals);
    }

    public static void clear() {
        LOCKS.clear();
    }
}
