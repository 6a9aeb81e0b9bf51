/*
 * Runs the daily push task against seeded tables and checks each record it pushes. Code columns
 * must become Chinese display labels, while unknown codes pass through unchanged. Resource counts
 * must be grouped by category, and one failing handler must not stop the rest. Each test seeds
 * rows with sql(...), runs the task once and reads the pushed records with one(...) or vars(...).
 */
package kd.isc.iscb.platform.core.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.util.dt.D;

class DayPushTest extends PushTestSupport {

    /**
     * The task is passed to run(...) by its class name.
     */
    private static final String TASK = IscPushDataOfDayTimerTask.class.getName();

    @Test
    void pushesGlobalParameters() throws Exception {
        // The job's JSON holds keep_days as the number 30, and the push is expected to carry it as
        // the text "30". Each flag from t_iscb_app_param is expected as a label: true as 启用, false
        // as 禁用, yes as 是, and polling as 轮询.
        sql("INSERT INTO t_sch_job VALUES ('067CRZKD+/A5', '{\"keep_days\": 30}')",
                "INSERT INTO t_iscb_app_param VALUES ('enable_trace', 'true'), ('event_push_type', 'polling'), "
                        + "('enable_control', 'yes'), ('enable_http_trace', 'false'), ('enable_isc_es', 'true')");
        run(TASK);

        Map<String, Object> var = one("t_isc_global_parameters");
        assertEquals("30", var.get("keep_days"));
        assertEquals("启用", var.get("enable_trace"));
        assertEquals("轮询", var.get("event_push_type"));
        assertEquals("是", var.get("enable_control"));
        assertEquals("禁用", var.get("enable_http_trace"));
        assertEquals("启用", var.get("enable_isc_es"));
    }

    @Test
    void pushesTriggerParameters() throws Exception {
        // Trigger 101 has names in two locales, and only the zh_CN name 启动一 is expected. Type auto
        // becomes 定时启动, and interval code 5 becomes "执行频率 - 5次/小时". Trace flags '1' and '0' become
        // 是 and 否, while the id and batch size stay numbers.
        sql("INSERT INTO t_isc_data_copy_trigger (fid, fnumber, ftrigger_type, finterval, ftrace_all, fdisable_trace, fbatch_size) "
                        + "VALUES (101, 'TR1', 'auto', '5', '1', '0', 500)",
                "INSERT INTO t_isc_data_copy_trigger_l VALUES (101, 'zh_CN', '启动一'), (101, 'en_US', 'Trigger one')");
        run(TASK);

        Map<String, Object> var = one("t_isc_trigger_parameters");
        assertEquals(101, var.get("trigger_id"));
        assertEquals("启动一", var.get("trigger_name"));
        assertEquals("TR1", var.get("trigger_number"));
        assertEquals("定时启动", var.get("trigger_type"));
        assertEquals("执行频率 - 5次/小时", var.get("trigger_interval"));
        assertEquals("是", var.get("trace_all"));
        assertEquals("否", var.get("disable_trace"));
        assertEquals(500, var.get("batch_size"));
    }

    @Test
    void pushesSchemaParameters() throws Exception {
        // The flags '1', '0', '1' are expected as 是, 否, 是, and mode RequiresTransaction as 单个事务.
        sql("INSERT INTO t_iscb_data_copy VALUES (201, 'DC1', '1', '0', '1', 'RequiresTransaction')",
                "INSERT INTO t_iscb_data_copy_l VALUES (201, 'zh_CN', '方案一')");
        run(TASK);

        Map<String, Object> var = one("t_isc_schema_parameters");
        assertEquals(201, var.get("schema_id"));
        assertEquals("方案一", var.get("schema_name"));
        assertEquals("DC1", var.get("schema_number"));
        assertEquals("是", var.get("record_oid_log"));
        assertEquals("否", var.get("record_oid_mappings"));
        assertEquals("是", var.get("supports_file_copy"));
        assertEquals("单个事务", var.get("mode"));
    }

    @Test
    void pushesFlowParameters() throws Exception {
        // Flow codes are translated: info to 信息, MESSAGE to 消息启动, and disable-trace '1' to 是.
        sql("INSERT INTO t_isc_service_flow VALUES (301, 'SF1', 'info', 'MESSAGE', '1')",
                "INSERT INTO t_isc_service_flow_l VALUES (301, 'zh_CN', '流程一')");
        run(TASK);

        Map<String, Object> var = one("t_isc_flow_parameters");
        assertEquals(301, var.get("flow_id"));
        assertEquals("流程一", var.get("flow_name"));
        assertEquals("SF1", var.get("flow_number"));
        assertEquals("信息", var.get("loglevel"));
        assertEquals("消息启动", var.get("init_mode"));
        assertEquals("是", var.get("disable_trace"));
    }

    @Test
    void pushesDataComparisonParameters() throws Exception {
        // Only strategy CheckUpdate and the auto-compensate flag are expected translated; the
        // schema and trigger ids, the source tenant and the protection level come through
        // unchanged.
        sql("INSERT INTO t_isc_data_comp VALUES (401, 'CMP1', 'CheckUpdate', 201, 101, '1', 'isv1', '1', 'tenantX', 'high')",
                "INSERT INTO t_isc_data_comp_l VALUES (401, 'zh_CN', '对比一')");
        run(TASK);

        Map<String, Object> var = one("t_isc_datacomp_parameters");
        assertEquals(401, var.get("datacomp_id"));
        assertEquals("对比一", var.get("fname"));
        assertEquals("CMP1", var.get("fnumber"));
        assertEquals("目标单是否更新", var.get("fstrategy"));
        assertEquals(201, var.get("fdata_copy"));
        assertEquals(101, var.get("ftrigger"));
        assertEquals("是", var.get("fauto_compensate"));
        assertEquals("tenantX", var.get("fsource_tenant"));
        assertEquals("high", var.get("fprotect_level"));
    }

    @Test
    void pushesResourceStatisticsOfEveryClassification() throws Exception {
        // Each of these 17 tables gets one row, so each maps to one category with a count of 1.
        for (String table : new String[] {"t_isc_datasource", "t_iscb_data_copy", "t_iscb_apic_by_meta_data",
                "t_iscb_apic_by_dc_schema", "t_iscb_apic_by_dc_trigger", "t_iscb_apic_by_vc", "t_iscb_apic_by_sf",
                "t_iscb_external_api", "t_iscb_apic_webapi", "t_iscb_mservice_api", "t_iscb_apic_script",
                "t_iscb_mq_subscriber", "t_iscb_mq_publisher", "t_iscb_mq_bill_data_sub", "t_iscb_mq_bill_data_pub",
                "t_iscb_export_file", "t_iscb_import_file"}) {
            sql("INSERT INTO " + table + " (fid) VALUES (1)");
        }
        // Links are counted per fdatabase_type, giving mysql=2 and oracle=1. Other categories come
        // from a code column: finit_mode TIMER becomes FLOW_TIMER, value rule '2' becomes vc_2,
        // and strategy CheckExist stays as it is.
        sql("INSERT INTO t_isc_database_link (fid, fdatabase_type) VALUES (1, 'mysql'), (2, 'mysql'), (3, 'oracle')",
                "INSERT INTO t_isc_dataschema VALUES (1, 'table')",
                "INSERT INTO t_isc_data_copy_trigger (fid, ftrigger_type) VALUES (1, 'auto')",
                "INSERT INTO t_isc_service_flow (fid, finit_mode) VALUES (1, 'TIMER')",
                "INSERT INTO t_isc_value_conver_rule VALUES (1, '2')",
                "INSERT INTO t_iscb_mq_server (fid, ftype) VALUES (1, 'kafka')",
                "INSERT INTO t_isc_data_comp (fid, fstrategy) VALUES (1, 'CheckExist')",
                "INSERT INTO t_iscx_res_main VALUES (1, 'job')");
        run(TASK);

        Set<String> stats = new HashSet<>();
        for (Map<String, Object> var : vars("t_isc_resource_statistics")) {
            stats.add(var.get("resource_type") + "/" + var.get("category") + "=" + var.get("count"));
        }
        // Comparing sets ignores push order and requires exactly these resource/category=count
        // strings, no more and no fewer.
        assertEquals(new HashSet<>(Arrays.asList("连接配置/mysql=2", "连接配置/oracle=1", "数据源/ds=1", "集成对象/table=1",
                "集成方案/dc=1", "启动方案/auto=1", "服务流程/FLOW_TIMER=1", "值转换规则/vc_2=1", "API/meta_api=1", "API/dc_api=1",
                "API/trigger_api=1", "API/vc_api=1", "API/flow_api=1", "API/ex_api=1", "API/web_api=1", "API/service_api=1",
                "API/script_api=1", "队列服务/kafka=1", "消息主题/mq_sub=1", "消息主题/mq_pub=1", "单据消息/data_sub=1",
                "单据消息/data_pub=1", "数据迁移/file_export=1", "数据迁移/file_import=1", "数据对比/CheckExist=1", "数据流资源/job=1")), stats);
    }

    @Test
    void pushesApiInvokeStatistics() throws Exception {
        sql("INSERT INTO t_isc_api_invoke_stat VALUES (501, 'webapi', 'API1', '接口一', 'enable', 7, 6, 1, TIMESTAMP '2026-12-01 08:00:00')");
        run(TASK);

        Map<String, Object> var = one("t_isc_api_invokeinfo");
        assertEquals(501, var.get("api_id"));
        assertEquals("webapi", var.get("api_type"));
        assertEquals("API1", var.get("api_number"));
        assertEquals("接口一", var.get("api_name"));
        assertEquals("enable", var.get("api_state"));
        assertEquals(7, var.get("invoke_count"));
        assertEquals(6, var.get("success_count"));
        assertEquals(1, var.get("failed_count"));
        // D.l accepts only numbers or numeric text, so the pushed time must arrive as epoch
        // milliseconds to match the seeded timestamp.
        assertEquals(Timestamp.valueOf("2026-12-01 08:00:00").getTime(), D.l(var.get("last_invoke_time")));
    }

    @Test
    void pushesDatabaseLinksWithTypeNames() throws Exception {
        // The type has names in zh_CN and en_US. database_type is expected as the zh_CN name
        // MySQL数据库 rather than the code mysql, while state '1' stays raw.
        sql("INSERT INTO t_iscb_connection_type VALUES (601, 'mysql', NULL)",
                "INSERT INTO t_iscb_connection_type_l VALUES (601, 'zh_CN', 'MySQL数据库'), (601, 'en_US', 'MySQL')",
                "INSERT INTO t_isc_database_link VALUES (701, 'L1', 'mysql', '1', NULL)",
                "INSERT INTO t_isc_database_link_l VALUES (701, 'zh_CN', '连接一')");
        run(TASK);

        Map<String, Object> var = one("t_isc_datalink_info");
        assertEquals(701, var.get("link_id"));
        assertEquals("L1", var.get("number"));
        assertEquals("连接一", var.get("name"));
        assertEquals("MySQL数据库", var.get("database_type"));
        assertEquals("1", var.get("state"));
    }

    @Test
    void pushesYesterdaysExecutionLogCount() throws Exception {
        // Counted from today's midnight, -12 and -20 hours fall yesterday, -30 hours the day
        // before, and +12 hours today, so only two rows count.
        sql("INSERT INTO t_isc_data_copy_exec_log VALUES (DATEADD('HOUR', -12, CURRENT_DATE)), (DATEADD('HOUR', -20, CURRENT_DATE)), "
                + "(DATEADD('HOUR', -30, CURRENT_DATE)), (DATEADD('HOUR', 12, CURRENT_DATE))");
        run(TASK);

        assertEquals(2, one("t_isc_lognum").get("log_num"));
    }

    @Test
    void aFailingHandlerDoesNotStopTheOthers() throws Exception {
        // Dropping the parameter table makes the global-parameter push fail; the log count is
        // still expected, as 0 since no log rows were seeded.
        sql("DROP TABLE t_iscb_app_param");
        run(TASK);

        assertTrue(received("t_isc_global_parameters").isEmpty());
        assertEquals(0, one("t_isc_lognum").get("log_num"));
    }

    @Test
    void unknownAndMissingCodesPassThroughTheLabels() throws Exception {
        sql("INSERT INTO t_isc_data_copy_trigger (fid, ftrigger_type, finterval) VALUES (101, 'custom', '5'), (102, 'auto', '15')",
                "INSERT INTO t_iscb_data_copy (fid, fmode) VALUES (201, 'Other'), (202, NULL)",
                "INSERT INTO t_isc_service_flow (fid, floglevel, finit_mode, fdisable_trace) VALUES (301, 'debug', 'CUSTOM', '0')",
                "INSERT INTO t_isc_data_comp (fid, fstrategy) VALUES (401, 'CheckAll')");
        run(TASK);

        assertEquals("custom", vars("t_isc_trigger_parameters").get(0).get("trigger_type"));
        // A non-auto trigger is expected to get a single space as its interval label, even with
        // code 5.
        assertEquals(" ", vars("t_isc_trigger_parameters").get(0).get("trigger_interval"));
        // Under auto, interval code 15 comes through as the bare text "15" rather than in the
        // per-hour form.
        assertEquals("15", vars("t_isc_trigger_parameters").get(1).get("trigger_interval"));
        assertEquals("Other", vars("t_isc_schema_parameters").get(0).get("mode"));
        // A null mode is expected as 错误时中止, while the unknown value Other passes through.
        assertEquals("错误时中止", vars("t_isc_schema_parameters").get(1).get("mode"));
        assertEquals("debug", one("t_isc_flow_parameters").get("loglevel"));
        assertEquals("CUSTOM", one("t_isc_flow_parameters").get("init_mode"));
        assertEquals("CheckAll", one("t_isc_datacomp_parameters").get("fstrategy"));
    }
}
