/*
 * Scheduled task that reads the tenant's license information once and pushes it as two kinds of
 * records through DataPushUtil, unless pushing is disabled. The first push is a single base record
 * with license type, version, expiry and counts. The second is one detail record for every
 * connection in every group of every account. Each record is a map whose head fields come from
 * AbstractDataPush.setHeadInfo, with an event_name and the payload nested under "var". The base
 * push runs before the details, and both share one try block.
 */
package kd.isc.iscb.platform.core.task;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.context.RequestContext;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.license.n.AccountInfo;
import kd.isc.iscb.platform.core.license.n.ConnectionInfo;
import kd.isc.iscb.platform.core.license.n.GroupCategory;
import kd.isc.iscb.platform.core.license.n.GroupInfo;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.encoding.Murmur;

/**
 * @description:push授权信息
 */
public class LicenseDataPushTimerTask extends AbstractTask{
    private static Log logger = LogFactory.getLog(LicenseDataPushTimerTask.class);

    /**
     * Entry point called by the scheduler; the request context and parameter map are not read.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {

        // When pushing is disabled the task returns before reading any license data.
        if (DataPushUtil.disablePush()) {
            return;
        }

        // Because both pushes sit in one try, an exception while building or pushing the base
        // record also skips the detail push. The task then ends normally instead of rethrowing.
        try {
            TenantInfo tenantLicenseInfo = IscLicenseUtil.getTenantLicenseInfo();
            //push表1：推送授权基础表
            pushLicenseBase(tenantLicenseInfo);
            //push表2：授权详情
            pushLicenseDetail(tenantLicenseInfo);
        } catch (Exception e) {
            // The exception is joined into the message text, so only its toString is logged, not
            // the stack trace.
            logger.warn("推送集成云许可信息失败，原因："+e);
        }
    }

    /**
     * 推送授权详情信息
     */
    private void pushLicenseDetail(TenantInfo tenantLicenseInfo) {
        // All detail records are collected first and then handed to DataPushUtil in a single call.
        List<Object> licenseDetails = getLicenseDetails(tenantLicenseInfo);
        //push
        DataPushUtil.pushData(licenseDetails);
    }

    /**
     * Flattens accounts, then groups, then connections into one list with one map per connection.
     * An account with no groups, or a group with no connections, adds nothing.
     */
    private List<Object> getLicenseDetails(TenantInfo tenantLicenseInfo) {
        Map<String, AccountInfo> accounts = tenantLicenseInfo.getAccounts();

        // The account count is only the starting capacity; the list grows as connections are
        // appended.
        List<Object> list = new ArrayList<>(accounts.size());
        Iterator<AccountInfo> iter = accounts.values().iterator();
        while (iter.hasNext()) {
            AccountInfo licenseInfo = iter.next();
            Map<GroupCategory, GroupInfo> groups = licenseInfo.getGroups();
            //账户下所有的分组
            getAllGroupFromAccount(list, licenseInfo, groups);
        }
        return list;
    }

    /**
     * Only the group values are used; the GroupCategory key is read back later from
     * groupInfo.getCategory().
     */
    private void getAllGroupFromAccount(List<Object> list, AccountInfo licenseInfo, Map<GroupCategory, GroupInfo> groups) {

        for (Entry<GroupCategory, GroupInfo> group : groups.entrySet()) {
            GroupInfo groupInfo = group.getValue();
            Collection<ConnectionInfo> connectionInfos = groupInfo.getConnections().values();
            //分组下所有的连接项
            getAllConnectionFromGroup(list, licenseInfo, groupInfo, connectionInfos);
        }

    }

    /**
     * Appends to the caller's list, so records from all accounts and groups end up in one shared
     * list in iteration order.
     */
    private void getAllConnectionFromGroup(List<Object> list, AccountInfo licenseInfo, GroupInfo groupInfo,
        Collection<ConnectionInfo> connectionInfos) {
        for (ConnectionInfo connectionInfo : connectionInfos) {
            Map<String, Object> pushValue = getDetailPushValue(licenseInfo, groupInfo, connectionInfo);
            list.add(pushValue);
        }

    }

    /**
     * Builds one detail record. The outer map holds the head fields and event name, and the inner
     * licenseDetail map holds the connection fields under "var".
     */
    private Map<String, Object> getDetailPushValue(AccountInfo licenseInfo, GroupInfo groupInfo,
        ConnectionInfo connectionInfo) {
        Map<String, Object> licenseDetail = new HashMap<>(12);
        Map<String, Object> map = new HashMap<>(12);
        AbstractDataPush.setHeadInfo(map);
        map.put("event_name", "license_detail_table");
        //连接id的Murmur哈希值
        licenseDetail.put("link_type_id",
            Murmur.calc(D.s(connectionInfo.getId()).getBytes(StandardCharsets.UTF_8)));
        // The type, name, number, create time and license serial number are copied unchanged from
        // the connection.
        licenseDetail.put("link_type", connectionInfo.getType());
        licenseDetail.put("link_name", connectionInfo.getName());
        licenseDetail.put("link_number", connectionInfo.getNumber());
        licenseDetail.put("link_create_time", connectionInfo.getCreateTime());
        // The group's category enum name becomes a label; for example, BIZ_WEBAPI becomes
        // "WebAPI连接".
        licenseDetail.put("license_category", getCategory(groupInfo.getCategory().name()));
        // The connection state enum name becomes a label; for example, "expired" becomes "许可失效".
        licenseDetail.put("license_status", getLicenseState(connectionInfo.getState().name()));
        licenseDetail.put("license_sn", connectionInfo.getLicenseSN());
        map.put("var", licenseDetail);
        return map;
    }

    /**
     * The base table is pushed as a one-element list, so it uses the same DataPushUtil.pushData
     * call as the details.
     */
    private void pushLicenseBase(TenantInfo tenantLicenseInfo) {
        List<Object> pushData = getPushData(tenantLicenseInfo);
        //push
        DataPushUtil.pushData(pushData);
    }

    private List<Object> getPushData(TenantInfo tenantLicenseInfo) {
        Map<String, Object> pushValue = getPushValue(tenantLicenseInfo);
        List<Object> dataList = new ArrayList<>(1);
        dataList.add(pushValue);
        return dataList;
    }

    /**
     * Builds the single base record from tenant-level totals. The tenant id is taken from the
     * current account.
     */
    private Map<String, Object> getPushValue(TenantInfo licenseInfo) {
        AccountInfo currentAccount = licenseInfo.getCurrentAccount();
        String tenantId = currentAccount.getTenant().getId();
        //集成云租户信息
        AccountUtils.getTenantByid(tenantId);

        Map<String, Object> data = new HashMap<>(12);
        Map<String, Object> map = new HashMap<>(12);
        AbstractDataPush.setHeadInfo(map);
        map.put("event_name", "license_base_table");
        // The file type is turned into a formal or temporary label by getType.
        data.put("license_type", getType(licenseInfo.getFileType()));
        data.put("license_version", licenseInfo.getLicenseVersion());
        data.put("expired_date", licenseInfo.getExpiredDate());
        // Total, used and unused license counts are copied as reported by TenantInfo, without
        // being recomputed here.
        data.put("total_count", licenseInfo.getTotalLicenseCount());
        data.put("used_count", licenseInfo.getUsedLicenseCount());
        data.put("unused_count", licenseInfo.getUnusedLicenseCount());
        map.put("var", data);
        return map;

    }

    /**
     * Only the exact string "1" yields "正式"; any other value yields "临时". A null fileType throws a
     * NullPointerException from equals, which execute catches and logs.
     */
    private String getType(String fileType) {
        String type = "临时";
        if (fileType.equals("1")) {
            type = "正式";
        }
        return type;
    }

    /**
     * Maps the four known state names to Chinese labels; any other name is returned unchanged.
     */
    private String getLicenseState(String state) {
        String label;

        switch (state) {
            case "free":
                label = "默认免费";
                break;
            case "yes":
                label = "正常";
                break;
            case "no":
                label = "许可不足";
                break;
            case "expired":
                label = "许可失效";
                break;
            default:
                label = state;
                break;
        }
        return label;
    }

    /**
     * Maps the four known category enum names to labels; an unknown category passes through as its
     * enum name.
     */
    private String getCategory(String category) {
        String label;

        switch (category) {
            case "MQ_SERVER":
                label = "消息服务";
                break;
            case "BIZ_WEBAPI":
                label = "WebAPI连接";
                break;
            case "BIZ_DEDICATED":
                label = "专用连接";
                break;
            case "BIZ_OTHER":
                label = "其他";
                break;
            default:
                label = category;
                break;
        }
        return label;
    }
}
