// Stand-in of the host platform: context of the current request (user, trace id).
package kd.bos.context;

import java.util.UUID;

import kd.bos.stub.Settings;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private final String traceId = UUID.randomUUID().toString().replace("-", "");

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Long.parseLong(Settings.get("bos.user.id", "1"));
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    public String getTraceId() {
        return traceId;
    }
}
