// Stand-in of the platform's kd.bos.context.RequestContext: one context for the whole run, so
// that the tasks' pool threads see it too.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static volatile RequestContext current = new RequestContext();

    private long currUserId = 10L;
    private long orgId = 100000L;
    private Lang lang = Lang.zh_CN;
    private String userType = "";

    public static RequestContext get() {
        return current;
    }

    public static void set(long userId, long orgId, String userType) {
        RequestContext ctx = new RequestContext();
        ctx.currUserId = userId;
        ctx.orgId = orgId;
        ctx.userType = userType == null ? "" : userType;
        current = ctx;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public String getUserType() {
        return userType;
    }

    /**
     * These three give fixed values in this stub, where the platform returns the current request's
     * account, client type and login address.
     */
    public String getAccountId() {
        return "host";
    }

    public String getClient() {
        return "web";
    }

    public String getLoginIP() {
        return "localhost";
    }
}
