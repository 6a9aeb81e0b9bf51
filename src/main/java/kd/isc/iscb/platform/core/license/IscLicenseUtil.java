/*
 * Builds the tenant's licence picture for the current request. The grant row of t_isc_license
 * becomes a TenantInfo, and the current account gets an AccountInfo. Each row of the link and
 * MQ-server queries becomes a ConnectionInfo, filed both in the account's group for its category
 * and in one flat list. setStates then walks that list in creation order to hand out seats, so it
 * must run after both queries have filled the list. One connection serves all three queries and is
 * closed in finally.
 */
package kd.isc.iscb.platform.core.license;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.license.n.AccountInfo;
import kd.isc.iscb.platform.core.license.n.ConnectionInfo;
import kd.isc.iscb.platform.core.license.n.GroupCategory;
import kd.isc.iscb.platform.core.license.n.GroupInfo;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 集成云许可信息
 */
public class IscLicenseUtil {

    /**
     * The LEFT JOINs still return a link that has no name row or no type row, with fname or
     * flicense_group null.
     */
    private static final String LINK_SQL = "SELECT A.fid,A.fnumber,B.fname,A.fdatabase_type AS ftype,A.fcreate_time,"
            + "T.flicense_group FROM t_isc_database_link A "
            + "LEFT JOIN t_isc_database_link_l B ON B.fid = A.fid AND B.flocaleid = ? "
            + "LEFT JOIN t_iscb_connection_type T ON T.fnumber = A.fdatabase_type";

    private static final String MQ_SQL = "SELECT A.fid,A.fnumber,B.fname,A.ftype,A.fcreate_time FROM t_iscb_mq_server A "
            + "LEFT JOIN t_iscb_mq_server_l B ON B.fid = A.fid AND B.flocaleid = ?";

    /**
     * The tenant's grant (one row of t_isc_license; none means no licence) and the current
     * account's connections with their licence states.
     */
    public static TenantInfo getTenantLicenseInfo() {
        RequestContext ctx = RequestContext.get();
        String tenantId = ctx.getTenantInfo().getId();
        Connection cn = TX.getConnection("ISCB", false);
        try {
            DataRow grant = DbUtil.executeRow(cn, "SELECT ffile_type,fversion,fexpired_date,fcount,fsn FROM t_isc_license",
                    Collections.emptyList(), Collections.emptyList());
            // With no grant row the tenant gets an empty file type, a null version and expiry, and
            // zero seats, and setStates then sees grant == null; if the table holds several rows
            // only the first is read.
            TenantInfo tenant = grant == null ? new TenantInfo(tenantId, "", null, null, 0)
                    : new TenantInfo(tenantId, D.s(grant.get("ffile_type")), D.s(grant.get("fversion")),
                            D.t(grant.get("fexpired_date")), D.i(grant.get("fcount")));
            AccountInfo account = new AccountInfo(tenant);
            tenant.setCurrentAccount(ctx.getAccountId(), account);

            // The one bound parameter is the locale of the name joins, so names come only from
            // zh_CN rows.
            List<Object> locale = Collections.singletonList("zh_CN");
            List<Integer> types = Collections.singletonList(Types.VARCHAR);
            List<ConnectionInfo> connections = new ArrayList<>();
            for (DataRow row : DbUtil.executeList(cn, LINK_SQL, locale, types)) {
                addConnection(account, getLinkCategory(D.s(row.get("flicense_group"))), row, connections);
            }
            for (DataRow row : DbUtil.executeList(cn, MQ_SQL, locale, types)) {
                addConnection(account, GroupCategory.MQ_SERVER, row, connections);
            }
            setStates(tenant, grant, connections);
            return tenant;
        } finally {
            DbUtil.close(cn);
        }
    }

    /**
     * Only BIZ_WEBAPI and BIZ_DEDICATED are taken by name, so valueOf cannot fail; null or any
     * other group becomes BIZ_OTHER.
     */
    private static GroupCategory getLinkCategory(String group) {
        if ("BIZ_WEBAPI".equals(group) || "BIZ_DEDICATED".equals(group)) {
            return GroupCategory.valueOf(group);
        }
        return GroupCategory.BIZ_OTHER;
    }

    private static void addConnection(AccountInfo account, GroupCategory category, DataRow row,
            List<ConnectionInfo> connections) {
        ConnectionInfo connection = new ConnectionInfo(row.get("fid"), D.s(row.get("fnumber")), D.s(row.get("fname")),
                D.s(row.get("ftype")), D.t(row.get("fcreate_time")));
        // computeIfAbsent creates the group with its category on first use. Within a group, a
        // second connection with the same id replaces the first in the map, while the flat list
        // keeps both.
        account.getGroups().computeIfAbsent(category, GroupInfo::new).getConnections().put(connection.getId(), connection);
        connections.add(connection);
    }

    /**
     * Without a grant every connection is free. With one, the connections in creation order take
     * the licensed count and the rest have none; past the expiry date the licensed ones are expired.
     */
    private static void setStates(TenantInfo tenant, DataRow grant, List<ConnectionInfo> connections) {
        // The sort is stable, so equal creation times keep query order, with links before MQ
        // servers. Connections with no creation time go last and are the last to be offered a
        // seat.
        connections.sort(Comparator.comparing(ConnectionInfo::getCreateTime, Comparator.nullsLast(Comparator.naturalOrder())));
        Timestamp expiredDate = tenant.getExpiredDate();
        // Expiry is checked once against the current clock; a null expiry never counts as expired.
        boolean expired = expiredDate != null && expiredDate.getTime() < System.currentTimeMillis();
        int used = 0;
        for (ConnectionInfo connection : connections) {
            if (grant == null) {
                connection.setState(ConnectionInfo.State.free, null);
            } else if (used < tenant.getTotalLicenseCount()) {
                used++;
                connection.setState(expired ? ConnectionInfo.State.expired : ConnectionInfo.State.yes, D.s(grant.get("fsn")));
            } else {
                connection.setState(ConnectionInfo.State.no, null);
            }
        }
        tenant.setUsedLicenseCount(used);
    }
}
