/*
 * Daily job that pushes service flow settings in the same chunked pattern. It loads all
 * isc_service_flow ids, splits them into chunks of DataPushUtil.QUERY_MAX and queries each chunk's
 * flows joined with their zh_CN names. It turns log level, start mode and the trace flag into
 * labels, then pushes each non-empty chunk. A failure while reading is logged, and the rows read
 * before it are still pushed.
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

public class PushFlowParametersOfDay extends AbstractDataPush {
    private static final Log logger = LogFactory.getLog(PushFlowParametersOfDay.class);

    @Override
    public void pushData() {
        // All flow ids are loaded first; chunking then bounds the number of placeholders per IN
        // query.
        List<Object> flowIds = QueryServiceHelper.queryPrimaryKeys("isc_service_flow", null, null, -1);
        // An empty id list yields no chunks, so pushFlowInfo is only ever called with at least one
        // id.
        List<List<Object>> flowIdLists = Lists.partition(flowIds, DataPushUtil.QUERY_MAX);
        for (List<Object> flowIdList : flowIdLists) {
            pushFlowInfo(flowIdList);
        }
    }

    /**
     * @param flowIds 服务流程的id集合
     */
    private void pushFlowInfo(List<Object> flowIds) {

        // The chunk size is used both as the list capacity and as the placeholder count in
        // getFlowReader.
        int size = flowIds.size();
        List<Object> dataList = new ArrayList<>(size);
        // A new connection is taken for each chunk and closed in finally, whether the read
        // succeeds or fails.
        Connection cn = getConnection();
        ObjectReader<DataRow> flowReader = null;
        try {
            flowReader = getFlowReader(cn, flowIds, size);
            // Reads rows until read() returns null, building one record per flow.
            for (DataRow flow = flowReader.read(); flow != null; flow = flowReader.read()) {
                Map<String, Object> flowInfo = getFlowInfo(flow);
                dataList.add(flowInfo);
            }
        } catch (Exception e) {
            // Only the exception's toString is logged here, without the stack trace.
            logger.warn("PushFlowParametersOfDay:组装服务流程报表信息失败：" + e);
        } finally {
            DbUtil.close(flowReader);
            DbUtil.close(cn);
        }
        // Nothing is pushed when no rows were read.
        if (dataList.size() > 0) {
            DataPushUtil.pushData(dataList);
        }
    }

    /**
     * 构建flow读取器
     */
    private ObjectReader<DataRow> getFlowReader(Connection cn, List<Object> flowIds, int size) {
        StringBuilder querySql = new StringBuilder();
        querySql.append(
            "SELECT A.fid,B.fname,A.fnumber,A.floglevel,A.finit_mode,A.fdisable_trace FROM " + "t_isc_service_flow A "
                + "LEFT JOIN t_isc_service_flow_l B ON A.fid = B.fid AND B.flocaleid = 'zh_CN'" + " WHERE A.fid IN (");
        // The bind values are copied from flowIds in the same order as the placeholders appended
        // below.
        List<Object> values = new ArrayList<>(size);
        List<Integer> types = new ArrayList<>(size);
        // The commas go between placeholders only, so three ids give "IN (?,?,?)". Each
        // placeholder is typed BIGINT.
        for (int i = 0; i < size; i++) {
            querySql.append('?');
            if (i < size - 1) {
                querySql.append(',');
            }
            values.add(flowIds.get(i));
            types.add(Types.BIGINT);
        }
        querySql.append(')');
        return DbUtil.executeQuery(cn, querySql.toString(), values, types);
    }

    /**
     * 组装每个服务流程的信息
     */
    private Map<String, Object> getFlowInfo(DataRow flow) {
        // The record holds the head fields and event name, with the flow fields nested under
        // "var".
        Map<String, Object> flowInfo = new HashMap<>(16);
        setHeadInfo(flowInfo);
        Map<String, Object> map = new HashMap<>();
        flowInfo.put("event_name", "t_isc_flow_parameters");
        map.put("flow_id", flow.get("fid"));
        map.put("flow_name", flow.get("fname"));
        map.put("flow_number", flow.get("fnumber"));
        // For example, a stored "error" becomes "错误", and an unrecognised level keeps its raw
        // text.
        map.put("loglevel", getLogLevelName(D.s(flow.get("floglevel"))));
        map.put("init_mode", getFlowTypeName(D.s(flow.get("finit_mode"))));
        // Only the string "1" counts as disabled ("是"); anything else, including null, gives "否".
        map.put("disable_trace", "1".equals(flow.get("fdisable_trace")) ? "是" : "否");
        flowInfo.put("var", map);

        return flowInfo;
    }

    /**
     * A null level gets the same label as "warn". The null check also prevents the switch from
     * throwing a NullPointerException on a null string.
     */
    private String getLogLevelName(String level) {
        String name;
        if (null == level) {
            return "警告";
        }
        switch (level) {
            case "info":
                name = "信息";
                break;
            case "warn":
                name = "警告";
                break;
            case "error":
                name = "错误";
                break;

            default:
                name = level;
                break;
        }
        return name;
    }

    /**
     * A null start mode gets the same label as "MANUAL". Unknown modes are returned unchanged.
     */
    private String getFlowTypeName(String type) {
        String name;
        if (null == type) {
            return "人工启动";
        }
        switch (type) {
            case "TIMER":
                name = "定时启动";
                break;
            case "MANUAL":
                name = "人工启动";
                break;
            case "EVENT":
                name = "事件触发";
                break;
            case "MESSAGE":
                name = "消息启动";
                break;

            default:
                name = type;
                break;

        }
        return name;
    }
}
