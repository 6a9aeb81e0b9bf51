/*
 * Stand-in for the host platform's request context: holds the tenant and account that the start
 * (stub.TaskRunner) sets for the tasks it runs.
 */
package kd.bos.context;

import kd.bos.tenant.TenantInfo;

public class RequestContext {

    private static volatile RequestContext current;

    private final TenantInfo tenantInfo;
    private final String accountId;
    private final String accountName;

    public RequestContext(TenantInfo tenantInfo, String accountId, String accountName) {
        this.tenantInfo = tenantInfo;
        this.accountId = accountId;
        this.accountName = accountName;
    }

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public TenantInfo getTenantInfo() {
        return tenantInfo;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccountName() {
        return accountName;
    }
}
