/*
 * Abstract base for DataPushHandler implementations that supplies the fixed header each pushed
 * record carries and a connection to the ISCB database. setHeadInfo is static, so the runtime
 * statistics timer task also calls it once per row. It reads the tenant and account from the
 * current RequestContext, so it has to run inside a context where both are set.
 */
package kd.isc.iscb.platform.core.task;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.tenant.TenantInfo;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public abstract class AbstractDataPush implements DataPushHandler {

    /**
     * Read once when the class loads; null when the system property is absent, and then stored as
     * is under envtype.
     */
    protected static final String ENV_TYPE = System.getProperty("env.type");

    /**
     * 设置推送固定信息
     *
     * @param info 需要推送的数据
     */
    @SuppressWarnings("unchecked")
    public static void setHeadInfo(Map<String, Object> info) {
        RequestContext ctx = RequestContext.get();
        String tenantId = ctx.getTenantInfo().getId();
        TenantInfo tenantInfo = AccountUtils.getTenantByid(tenantId);
        String tenantName = tenantInfo.getName();
        String accountId = ctx.getAccountId();
        String accountName = AccountUtils.getCorrectAccount(accountId, tenantId).getAccountName();
        info.put("tenant_id", tenantId);
        info.put("tenant_name", tenantName);
        info.put("account_id", accountId);
        info.put("account_name", accountName);
        info.put("envtype", ENV_TYPE);
        // 获取平台实例编号
        try {
            // The property holds a JSON list of maps and only the first entry's instancenumber is
            // used. An empty list leaves null, and any exception while reading it stores the text
            // "null" instead.
            List<Map<String, Object>> list = (List<Map<String, Object>>) Json.toObject(System.getProperty("mc.tenant.ids"));
            String instance_number = null;
            if (!list.isEmpty()) {
                instance_number = D.s(list.get(0).get("instancenumber"));
            }
            info.put("instance_number", instance_number);
        } catch (Exception e) {
            info.put("instance_number", "null");
        }
        info.put("push_time", new Timestamp(System.currentTimeMillis()));
        // getMidNightTime(1) is the start of yesterday; hyphens are removed and the first eight
        // characters kept, giving a compact key for the previous day.
        String dayStr = D.s(DataPushUtil.getMidNightTime(1)).replace("-", "").substring(0, 8);
        info.put("period_day", dayStr);
    }

    /**
     * 封装getConnection方法
     *
     * @return Connection
     */
    public Connection getConnection() {
        return TX.getConnection("ISCB", false);
    }
}
