// Stand-in for the host platform's cache key helper: keys are scoped by the current account.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {

    private CacheKeyUtil() {
    }

    public static String getAcctId() {
        String accountId = RequestContext.get().getAccountId();
        return accountId == null ? "" : accountId;
    }
}
