/*
 * Builds and pushes one report event for each record in T_ISCB_DATA_COPY. pushData reads every
 * primary key of the isc_data_copy entity and splits the keys into batches. It passes each batch
 * to pushSchemaInfo, which opens its own connection and runs one parameterized IN query through
 * getSchemaReader. Each row becomes an event map through getSchemaInfo, and the batch is sent with
 * DataPushUtil.pushData. Flag columns become 是/否 labels and the mode column becomes a Chinese
 * label; a failure inside one batch is logged and does not stop later batches.
 */
package kd.isc.iscb.platform.core.task;

import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;

public class PushSchemaParametersOfDay extends AbstractDataPush {

    private static final Log logger = LogFactory.getLog(PushSchemaParametersOfDay.class);

    /**
     * 推送集成方案元数据
     */
    @Override
    public void pushData() {
        // 查询所有集成方案元数据
        List<Object> schemaIds = QueryServiceHelper.queryPrimaryKeys("isc_data_copy", null, null, -1);
        // 集成方案id分批处理，每批300条
        // Each batch becomes one IN list, so the batch size caps the bind parameters per query.
        // For example, 650 ids give batches of 300, 300 and 50; no ids give no batches and nothing
        // is pushed.
        List<List<Object>> schemaIdLists = Lists.partition(schemaIds, DataPushUtil.QUERY_MAX);
        for (List<Object> schemaIdList : schemaIdLists) {
            // Each batch gets its own connection and its own push call, so a failing batch loses
            // only its own rows.
            pushSchemaInfo(schemaIdList);
        }
    }

    /**
     * 推送集成方案信息数据
     */
    private void pushSchemaInfo(List<Object> schemaIds) {
        int size = schemaIds.size();
        Connection cn = getConnection();
        ObjectReader<DataRow> schemaReader = null;
        List<Object> dataList = new ArrayList<>(size);
        // A failure while reading is only logged. Rows already collected stay in dataList and are
        // still pushed below.
        try {
            schemaReader = getSchemaReader(schemaIds, size, cn);

            DataRow schema = schemaReader.read();
            while (null != schema) {
                Map<String, Object> schemaInfo = getSchemaInfo(schema);
                dataList.add(schemaInfo);
                schema = schemaReader.read();
            }
        } catch (Exception e) {
            logger.warn("PushSchemaParametersOfDay:组装集成方案报表信息失败：" + e);
        } finally {
            DbUtil.close(schemaReader);
            DbUtil.close(cn);
        }

        // An empty result skips the push call. That includes a batch whose query failed before any
        // row was read.
        if (dataList.size() > 0) {
            DataPushUtil.pushData(dataList);
        }
    }

    /**
     * 查询集成方案元数据Reader
     */
    private ObjectReader<DataRow> getSchemaReader(List<Object> schemaIds, int size, Connection cn) {

        StringBuilder querySql = new StringBuilder();
        List<Object> values = new ArrayList<>(size);
        List<Integer> types = new ArrayList<>(size);
        // 查询语句
        querySql.append(
                "SELECT A.fid,B.fname,A.fnumber,A.frecord_oid_log,A.frecord_oid_mappings,A.fsupports_file_copy,A.fmode FROM T_ISCB_DATA_COPY A "
                        + "LEFT JOIN T_ISCB_DATA_COPY_L B ON A.fid = B.fid AND B.flocaleid = 'zh_CN' WHERE A.fid IN (");
        // Adds one '?' per id, and each id is bound as BIGINT; for 3 ids the clause reads IN
        // (?,?,?). Lists.partition never yields an empty batch, so the clause is never IN ().
        for (int i = 0; i < size; i++) {
            querySql.append('?');
            if (i < size - 1) {
                querySql.append(',');
            }
            values.add(schemaIds.get(i));
            types.add(Types.BIGINT);
        }
        querySql.append(')');

        return DbUtil.executeQuery(cn, querySql.toString(), values, types);
    }

    /**
     * 返回一个集成方案信息
     */
    private Map<String, Object> getSchemaInfo(DataRow schema) {
        // The outer map carries the head fields from setHeadInfo plus event_name. The column
        // values go into a nested map stored under var.
        Map<String, Object> map = new HashMap<>(10);
        Map<String, Object> schemaInfo = new HashMap<>(16);
        setHeadInfo(map);
        // 事件名
        map.put("event_name", "t_isc_schema_parameters");
        schemaInfo.put("schema_id", schema.get("fid"));
        // fname comes from the LEFT JOIN on the zh_CN locale row, so it is null when that row is
        // missing.
        schemaInfo.put("schema_name", schema.get("fname"));
        schemaInfo.put("schema_number", schema.get("fnumber"));
        schemaInfo.put("record_oid_log", cast2Str(schema.get("frecord_oid_log")));
        schemaInfo.put("record_oid_mappings", cast2Str(schema.get("frecord_oid_mappings")));
        schemaInfo.put("supports_file_copy", cast2Str(schema.get("fsupports_file_copy")));
        schemaInfo.put("mode", getModeValue(D.s(schema.get("fmode"))));
        map.put("var", schemaInfo);
        return map;
    }

    private String cast2Str(Object value) {
        // Only the string "1" gives 是. Null, any other string, or a non-string value such as
        // Integer 1 gives 否.
        if ("1".equals(value)) {
            return "是";
        }
        return "否";
    }

    /**
     * 事务模式
     */
    private String getModeValue(String mode) {
        // A null mode gets the same label as BreakOnError. Mode strings not listed below are
        // returned unchanged.
        if (null == mode) {
            return "错误时中止";
        }
        String name = null;
        switch (mode) {
            case "RequiresTransaction":
                name = "单个事务";
                break;
            case "BreakOnError":
                name = "错误时中止";
                break;
            case "ResumeOnError":
                name = "错误时忽略";
                break;
            default:
                name = mode;
        }
        return name;
    }
}
