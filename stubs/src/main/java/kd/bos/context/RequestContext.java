// Stand-in for the platform's request context (kd.bos.context.RequestContext): one user and tenant, set by host.Run.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static volatile RequestContext current = new RequestContext();

    private long userId;
    private String userName;
    private String tenantId;
    private String accountId;
    private final String traceId = UUID.randomUUID().toString().replace("-", "");

    public static RequestContext get() {
        return current;
    }

    /** Sets the context every later get() returns (host.Run seeds it from the run file's "context"). */
    public static void set(long userId, String userName, String tenantId, String accountId) {
        RequestContext ctx = new RequestContext();
        ctx.userId = userId;
        ctx.userName = userName;
        ctx.tenantId = tenantId;
        ctx.accountId = accountId;
        current = ctx;
    }

    public long getCurrUserId() {
        return userId;
    }

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTraceId() {
        return traceId;
    }
}
