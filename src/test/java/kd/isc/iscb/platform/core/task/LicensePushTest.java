/*
 * Runs the licence push task over four connections created one after another. It checks the pushed
 * grant record and one detail record per connection. The first case uses a two-seat grant; the
 * second uses no grant, then a five-seat grant past its expiry. The expected states follow
 * IscLicenseUtil's handing out of seats in creation order.
 */
package kd.isc.iscb.platform.core.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.encoding.Murmur;

class LicensePushTest extends PushTestSupport {

    private static final String TASK = LicenseDataPushTimerTask.class.getName();

    /** L1 (2026-01), MQ1 (2026-02), L2 (2026-03), L3 (2026-04), in creation order */
    private static void insertConnections() throws Exception {
        // Type mysql carries group BIZ_DEDICATED, webapi BIZ_WEBAPI and ftp none, so the three
        // links fall into the dedicated, WebAPI and other categories; only L1 and MQ1 get name
        // rows.
        sql("INSERT INTO t_iscb_connection_type VALUES (601, 'mysql', 'BIZ_DEDICATED'), (602, 'webapi', 'BIZ_WEBAPI'), (603, 'ftp', NULL)",
                "INSERT INTO t_isc_database_link VALUES (701, 'L1', 'mysql', '1', TIMESTAMP '2026-01-01 00:00:00'), "
                        + "(702, 'L2', 'webapi', '1', TIMESTAMP '2026-03-01 00:00:00'), (703, 'L3', 'ftp', '1', TIMESTAMP '2026-04-01 00:00:00')",
                "INSERT INTO t_isc_database_link_l VALUES (701, 'zh_CN', '连接一'), (701, 'en_US', 'Link one')",
                "INSERT INTO t_iscb_mq_server VALUES (801, 'MQ1', 'kafka', TIMESTAMP '2026-02-01 00:00:00')",
                "INSERT INTO t_iscb_mq_server_l VALUES (801, 'zh_CN', '消息一')");
    }

    private static Map<String, Map<String, Object>> detailsByNumber() throws Exception {
        Map<String, Map<String, Object>> details = new HashMap<>();
        for (Map<String, Object> var : vars("license_detail_table")) {
            // Details are keyed by link number, so the size check catches a missing or repeated
            // connection.
            details.put((String) var.get("link_number"), var);
        }
        assertEquals(4, details.size());
        return details;
    }

    @Test
    void pushesTheGrantAndOneDetailPerConnection() throws Exception {
        insertConnections();
        // Two seats for four connections: by creation order L1 and MQ1 take them, and L2 and L3
        // are left without.
        sql("INSERT INTO t_isc_license VALUES ('1', 'V8', TIMESTAMP '2099-01-01 00:00:00', 2, 'SN-1')");
        run(TASK);

        Map<String, Object> base = one("license_base_table");
        // File type '1' is expected as 正式, and with both seats used the unused count is 0.
        assertEquals("正式", base.get("license_type"));
        assertEquals("V8", base.get("license_version"));
        assertEquals(Timestamp.valueOf("2099-01-01 00:00:00").getTime(), D.l(base.get("expired_date")));
        assertEquals(2, base.get("total_count"));
        assertEquals(2, base.get("used_count"));
        assertEquals(0, base.get("unused_count"));

        Map<String, Map<String, Object>> details = detailsByNumber();
        Map<String, Object> l1 = details.get("L1");
        // The type id is expected as the Murmur hash of the UTF-8 text "701", not the raw id.
        assertEquals(Murmur.calc("701".getBytes(StandardCharsets.UTF_8)), l1.get("link_type_id"));
        assertEquals("mysql", l1.get("link_type"));
        assertEquals("连接一", l1.get("link_name"));
        assertEquals(Timestamp.valueOf("2026-01-01 00:00:00").getTime(), D.l(l1.get("link_create_time")));
        assertEquals("专用连接", l1.get("license_category"));
        assertEquals("正常", l1.get("license_status"));
        assertEquals("SN-1", l1.get("license_sn"));
        assertEquals("消息服务", details.get("MQ1").get("license_category"));
        assertEquals("消息一", details.get("MQ1").get("link_name"));
        assertEquals("正常", details.get("MQ1").get("license_status"));
        assertEquals("WebAPI连接", details.get("L2").get("license_category"));
        // A connection without a seat is expected as 许可不足 and carries no serial.
        assertEquals("许可不足", details.get("L2").get("license_status"));
        assertNull(details.get("L2").get("license_sn"));
        assertEquals("其他", details.get("L3").get("license_category"));
        assertEquals("许可不足", details.get("L3").get("license_status"));
    }

    @Test
    void connectionsAreFreeWithoutAGrantAndExpiredAfterIt() throws Exception {
        insertConnections();
        // With no t_isc_license row every connection is free: 临时 as the type, zero counts, and
        // 默认免费 with no serial for all four.
        run(TASK);

        Map<String, Object> base = one("license_base_table");
        assertEquals("临时", base.get("license_type"));
        assertEquals(0, base.get("total_count"));
        assertEquals(0, base.get("used_count"));
        assertEquals(0, base.get("unused_count"));
        for (Map<String, Object> detail : detailsByNumber().values()) {
            assertEquals("默认免费", detail.get("license_status"));
            assertNull(detail.get("license_sn"));
        }

        // Five seats past expiry: all four connections fit (used 4, unused 5 - 4 = 1), but each is
        // expected as 许可失效 with serial SN-2, and file type '2' still shows 临时.
        sql("INSERT INTO t_isc_license VALUES ('2', 'V8', TIMESTAMP '2020-01-01 00:00:00', 5, 'SN-2')");
        clearEvents();
        run(TASK);

        base = one("license_base_table");
        assertEquals("临时", base.get("license_type"));
        assertEquals(4, base.get("used_count"));
        assertEquals(1, base.get("unused_count"));
        for (Map<String, Object> detail : detailsByNumber().values()) {
            assertEquals("许可失效", detail.get("license_status"));
            assertEquals("SN-2", detail.get("license_sn"));
        }
    }
}
