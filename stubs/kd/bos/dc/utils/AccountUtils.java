/*
 * Stand-in for the host platform's tenant and account directory: it knows only the tenant and
 * account of the current request context.
 */
package kd.bos.dc.utils;

import kd.bos.context.RequestContext;
import kd.bos.tenant.TenantInfo;

public class AccountUtils {

    public static TenantInfo getTenantByid(String tenantId) {
        TenantInfo tenant = RequestContext.get().getTenantInfo();
        return tenant.getId().equals(tenantId) ? tenant : null;
    }

    public static Account getCorrectAccount(String accountId, String tenantId) {
        RequestContext context = RequestContext.get();
        boolean current = context.getAccountId().equals(accountId) && context.getTenantInfo().getId().equals(tenantId);
        return current ? new Account(context.getAccountName()) : null;
    }

    public static class Account {
        private final String accountName;

        Account(String accountName) {
            this.accountName = accountName;
        }

        public String getAccountName() {
            return accountName;
        }
    }
}
