// Stand-in for the platform's request context (kd.bos.context.RequestContext): one user, set by host.Run.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static volatile RequestContext current = new RequestContext();

    private long userId;
    private final String traceId = UUID.randomUUID().toString().replace("-", "");

    public static RequestContext get() {
        return current;
    }

    /** Sets the context every later get() returns (host.Run seeds it from the run file's "context"). */
    public static void set(long userId) {
        RequestContext ctx = new RequestContext();
        ctx.userId = userId;
        current = ctx;
    }

    public long getCurrUserId() {
        return userId;
    }

    public long getUserId() {
        return userId;
    }

    public String getTraceId() {
        return traceId;
    }
}
