/*
 * Holds one account's connections grouped by licence category and links back to its tenant; the
 * EnumMap iterates groups in GroupCategory declaration order.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.EnumMap;
import java.util.Map;

public class AccountInfo {

    private final TenantInfo tenant;
    private final Map<GroupCategory, GroupInfo> groups = new EnumMap<>(GroupCategory.class);

    public AccountInfo(TenantInfo tenant) {
        this.tenant = tenant;
    }

    public TenantInfo getTenant() {
        return tenant;
    }

    public Map<GroupCategory, GroupInfo> getGroups() {
        return groups;
    }
}
