/*
 * Builds and pushes one report event for each record in t_isc_data_copy_trigger, using the same
 * batched flow as the scheme push. pushData logs the total number of ids, partitions them and
 * calls pushTriggerInfo once per batch. pushTriggerInfo opens a connection, reads the rows from
 * the IN query built by getTriggerReader and maps each row with getTriggerInfo. It then closes the
 * reader and the connection, pushes any collected rows and logs how many there were.
 * getTriggerInfo copies most columns as read and turns the trigger type, the interval and two flag
 * columns into Chinese labels; errors inside a batch are logged and later batches still run.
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

/**
 * 推送启动方案参数信息
 */
public class PushTriggerParametersOfDay extends AbstractDataPush {

    private static final Log logger = LogFactory.getLog(PushTriggerParametersOfDay.class);

    @Override
    public void pushData() {
        // 查询启动对象元数据
        List<Object> triggerIds = QueryServiceHelper.queryPrimaryKeys("isc_data_copy_trigger", null, null, -1);
        // The total is logged before batching, so it can be compared with the per-batch row counts
        // logged in pushTriggerInfo.
        logger.info("PushTriggerParametersOfDay:查询启动方案id总个数：" + triggerIds.size());
        // 启动方案id分批处理，每批300条
        // Uses the same batching as the schema push: each batch of at most 300 ids becomes one IN
        // query, and an empty id list pushes nothing.
        List<List<Object>> triggerIdLists = Lists.partition(triggerIds, DataPushUtil.QUERY_MAX);
        for (List<Object> triggerIdList : triggerIdLists) {
            pushTriggerInfo(triggerIdList);
        }
    }

    /**
     * 推送启动对象要素信息
     */
    private void pushTriggerInfo(List<Object> triggerIds) {
        int size = triggerIds.size();
        List<Object> dataList = new ArrayList<>(size);
        Connection cn = getConnection();
        ObjectReader<DataRow> triggerReader = null;
        // A failure while reading is only logged. Rows read before it stay in dataList and are
        // still pushed and counted below.
        try {
            triggerReader = getTriggerReader(cn, triggerIds, size);

            DataRow trigger = triggerReader.read();
            while (null != trigger) {
                Map<String, Object> triggerInfo = getTriggerInfo(trigger);
                dataList.add(triggerInfo);
                trigger = triggerReader.read();
            }
        } catch (Exception e) {
            logger.warn("PushTriggerParametersOfDay:组装启动方案报表信息失败：" + e);
        } finally {
            DbUtil.close(triggerReader);
            DbUtil.close(cn);
        }

        int dataSize = dataList.size();
        if (dataSize > 0) {
            DataPushUtil.pushData(dataList);
        }

        // The count is logged even when it is 0, for example when the query failed or no id in the
        // batch matched a row.
        logger.info("PushTriggerParametersOfDay:本批次推送启动方案个数：" + dataSize);
    }

    /**
     * 查询启动方案Reader
     */
    private ObjectReader<DataRow> getTriggerReader(Connection cn, List<Object> triggerIds, int size) {

        List<Object> values = new ArrayList<>(size);
        List<Integer> types = new ArrayList<>(size);

        StringBuilder querySql = new StringBuilder();
        // getTriggerInfo reads each value by its column name, so these names must match the keys
        // used there.
        querySql.append("SELECT A.fid,");
        querySql.append("B.fname,");
        querySql.append("A.fnumber,");
        querySql.append("A.ftrigger_type,");
        querySql.append("A.ftrace_all,");
        querySql.append("A.ftrigged_time,");
        querySql.append("A.ftotal_count,");
        querySql.append("A.fthread_ubound,");
        querySql.append("A.ftasksize,");
        querySql.append("A.fbatch_size,");
        querySql.append("A.fretry_count_str,");
        querySql.append("A.fretry_interval,");
        querySql.append("A.fdisable_trace,");
        querySql.append("A.finterval,");
        querySql.append("A.fschedule,");
        querySql.append("A.fvalidated_time,");
        querySql.append("A.fexpired_time,");
        querySql.append("A.fevents,");
        querySql.append("A.ftimestamp_field,");
        querySql.append("A.fmutex_name ");
        querySql.append("FROM t_isc_data_copy_trigger A ");
        querySql.append("LEFT JOIN t_isc_data_copy_trigger_l B ON A.fid = B.fid AND B.flocaleid = 'zh_CN'");
        querySql.append("WHERE A.fid IN (");
        // Placeholders and bound values stay in step: the i-th '?' binds triggerIds.get(i) as
        // BIGINT, so 2 ids give IN (?,?).
        for (int i = 0; i < size; i++) {
            querySql.append('?');
            if (i < size - 1) {
                querySql.append(',');
            }
            values.add(triggerIds.get(i));
            types.add(Types.BIGINT);
        }
        querySql.append(')');

        return DbUtil.executeQuery(cn, querySql.toString(), values, types);
    }

    /**
     * 返回一个启动对象要素信息
     */
    private Map<String, Object> getTriggerInfo(DataRow trigger) {
        Map<String, Object> map = new HashMap<>(10);
        setHeadInfo(map);
        map.put("event_name", "t_isc_trigger_parameters");
        // 启动方案信息
        Map<String, Object> triggerInfo = new HashMap<>(26);
        triggerInfo.put("trigger_id", trigger.get("fid"));
        triggerInfo.put("trigger_name", trigger.get("fname"));
        triggerInfo.put("trigger_number", trigger.get("fnumber"));
        // The raw type string is kept so it can be turned into a label and also tested against
        // "auto" for the interval below.
        String trigger_type = D.s(trigger.get("ftrigger_type"));
        triggerInfo.put("trigger_type", getTriggerTypeName(trigger_type));
        triggerInfo.put("trace_all", cast2Str(trigger.get("ftrace_all")));
        // The time, count, size, retry, schedule, event, timestamp-field and mutex columns are
        // copied as read, with no conversion.
        triggerInfo.put("trigged_time", trigger.get("ftrigged_time"));
        triggerInfo.put("total_count", trigger.get("ftotal_count"));
        triggerInfo.put("thread_ubound", trigger.get("fthread_ubound"));
        triggerInfo.put("task_size", trigger.get("ftasksize"));
        triggerInfo.put("batch_size", trigger.get("fbatch_size"));
        triggerInfo.put("retry_count_str", trigger.get("fretry_count_str"));
        triggerInfo.put("retry_interval", trigger.get("fretry_interval"));
        triggerInfo.put("disable_trace", cast2Str(trigger.get("fdisable_trace")));
        String interval = D.s(trigger.get("finterval"));
        // Only auto triggers get an interval label. For any other type, including null, the field
        // is a single space. For type auto with interval "d" the value is 每天.
        triggerInfo.put("trigger_interval", "auto".equals(trigger_type) ? getIntervalName(interval) : " ");
        triggerInfo.put("validated_time", trigger.get("fvalidated_time"));
        triggerInfo.put("trigger_schedule", trigger.get("fschedule"));
        triggerInfo.put("expired_time", trigger.get("fexpired_time"));
        triggerInfo.put("trigger_events", trigger.get("fevents"));
        triggerInfo.put("timestamp_field", trigger.get("ftimestamp_field"));
        triggerInfo.put("mutex_name", trigger.get("fmutex_name"));
        map.put("var", triggerInfo);
        return map;
    }

    private String cast2Str(Object value) {
        // Only the string "1" maps to 是; anything else, including null, maps to 否.
        if ("1".equals(value)) {
            return "是";
        }
        return "否";
    }

    /**
     * 启动频率
     */
    private String getIntervalName(String interval) {
        // A null interval gets the same label as "1". Codes not listed below, such as "15", are
        // returned unchanged.
        if (null == interval) {
            return "执行频率 - 1次/小时";
        }
        String name;
        switch (interval) {
            case "1":
                name = "执行频率 - 1次/小时";
                break;
            case "2":
                name = "执行频率 - 2次/小时";
                break;
            case "3":
                name = "执行频率 - 3次/小时";
                break;
            case "5":
                name = "执行频率 - 5次/小时";
                break;
            case "10":
                name = "执行频率 - 10次/小时";
                break;
            case "20":
                name = "执行频率 - 20次/小时";
                break;
            case "30":
                name = "执行频率 - 30次/小时";
                break;
            case "60":
                name = "执行频率 - 60次/小时";
                break;
            case "d":
                name = "每天";
                break;
            case "w":
                name = "每周";
                break;
            case "m":
                name = "每月";
                break;
            case "0":
                name = "自定义";
                break;
            default:
                name = interval;
        }
        return name;
    }

    /**
     * 返回启动方案类型中文名
     */
    private String getTriggerTypeName(String type) {
        // A null type gets the same label as manual. Unknown type strings are returned as they
        // are.
        if (null == type) {
            return "人工启动";
        }
        String name;
        switch (type) {
            case "auto":
                name = "定时启动";
                break;
            case "manual":
                name = "人工启动";
                break;
            case "event":
                name = "事件触发";
                break;
            case "message":
                name = "消息启动";
                break;
            default:
                name = type;
        }
        return name;
    }
}
