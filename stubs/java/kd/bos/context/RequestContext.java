// Stand-in for the platform's request context: the current user (the runner's "user" command) and tenant.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();
    private long userId = 1L;

    public static RequestContext get() {
        return CONTEXT;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    /**
     * The tenant and account ids are fixed strings here, whereas the platform reports those of the
     * current request.
     */
    public String getTenantId() {
        return "tenant";
    }

    public String getAccountId() {
        return "account";
    }

    public Lang getLang() {
        return Lang.zh_CN;
    }

    public String getTraceId() {
        return "trace-" + userId;
    }
}
