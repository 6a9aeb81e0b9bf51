/*
 * Daily job that pushes data comparison scheme settings. It loads every primary key of
 * isc_data_comp and splits the keys into chunks of DataPushUtil.QUERY_MAX. For each chunk it reads
 * the main rows joined with their zh_CN names over its own connection. Each row becomes a record
 * with head fields, an event name and a "var" payload, and each non-empty chunk is pushed
 * separately. A read failure is logged, and any rows already read for that chunk are still pushed.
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
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 定时推送数据对比方案信息
 */
public class PushDataCompParametersOfDay extends AbstractDataPush{
    private static final Log logger = LogFactory.getLog(PushDataCompParametersOfDay.class);

    @Override
    public void pushData() {
        // Every scheme id is fetched up front; the id list is then used only to drive the chunked
        // queries below.
        List<Object> objectList = QueryServiceHelper.queryPrimaryKeys("isc_data_comp", null, null, -1);
        // Lists.partition yields consecutive sublists, and only the last one can be shorter. With
        // a limit of 1000, for example, 2500 ids give chunks of 1000, 1000 and 500. An empty id
        // list yields no chunks, so no query with an empty IN clause is ever built.
        List<List<Object>> lists = Lists.partition(objectList, DataPushUtil.QUERY_MAX);
        for (List<Object> list : lists) {
            pushDataCompInfo(list);
        }
    }

    /**
     * 组装并推送数据对比方案信息
     */
    private void pushDataCompInfo(List<Object> dataCompIds) {
        // Declared outside the try so the finally block can close it alongside the connection.
        ObjectReader<DataRow> dataCompReader = null;
        List<Object> dataList = new ArrayList<>(dataCompIds.size());
        // The connection comes from AbstractDataPush and is opened per chunk. It is closed in
        // finally together with the reader.
        Connection cn = getConnection();
        try {
            dataCompReader = getDataCompReader(dataCompIds,cn);
            // Rows are read until read() returns null.
            for (DataRow dataRow  = dataCompReader.read(); dataRow != null; dataRow = dataCompReader.read()) {
                Map<String, Object> dataCompInfo = getDataCompInfo(dataRow);
                dataList.add(dataCompInfo);
            }
        } catch (Exception e) {
            // The cascade message and the exception itself are both logged, so the stack trace is
            // kept.
            logger.warn("PushDataCompParametersOfDay:组装数据对比方案报表信息失败："+StringUtil.getCascadeMessage(e),e);
        }finally {
            DbUtil.close(dataCompReader);
            DbUtil.close(cn);
        }

        // Skips the push when nothing was read, for example when every query failed.
        if (dataList.isEmpty()) {
            return;
        }
        DataPushUtil.pushData(dataList);
    }

    /**
     * Builds a parameterized IN query with one BIGINT placeholder per id. The first placeholder
     * has no leading comma, so three ids give "IN (?, ?, ?)". The id list is passed as the bind
     * values in the same order.
     */
    private ObjectReader<DataRow> getDataCompReader(List<Object> dataCompIds, Connection cn) {
        StringBuilder querySql = new StringBuilder();
        int idCount = dataCompIds.size();
        List<Integer> types = new ArrayList<>(idCount);
        // The LEFT JOIN keeps schemes that have no zh_CN name row; their fname is then null.
        querySql.append("select A.fid,A.fnumber,B.fname,A.fstrategy,A.fdata_copy, A.ftrigger,A.fauto_compensate , A.fisv,A.fsource_trace,A.fsource_tenant,A.fprotect_level"
            + " from t_isc_data_comp "
            + " A " + " LEFT JOIN t_isc_data_comp_l B ON A.fid = B.fid AND B.flocaleid = 'zh_CN'" + " WHERE A.fid IN (");
        for (int i = 0; i < idCount; i++) {
            if (i == 0) {
                querySql.append('?');
            }
            else {
                querySql.append(", ?");
            }
            types.add(Types.BIGINT);
        }
        querySql.append(')');
        return DbUtil.executeQuery(cn,querySql.toString(), dataCompIds, types);
    }

    /**
     * Builds one push record. Most columns are copied raw, and only the strategy and
     * auto-compensate columns are turned into labels.
     */
    private Map<String, Object> getDataCompInfo(DataRow dataRow) {
        Map<String, Object> dataCompInfo = new HashMap<>(12);
        dataCompInfo.put("event_name","t_isc_datacomp_parameters");
        setHeadInfo(dataCompInfo);
        Map<String,Object> map = new HashMap<>();
        map.put("datacomp_id", dataRow.get("fid"));
        map.put("fname", dataRow.get("fname"));
        map.put("fnumber",dataRow.get("fnumber"));
        map.put("fstrategy",cast2Desc(dataRow.get("fstrategy")));
        map.put("fdata_copy",dataRow.get("fdata_copy"));
        map.put("ftrigger",dataRow.get("ftrigger"));
        map.put("fisv",dataRow.get("fisv"));
        map.put("fprotect_level",dataRow.get("fprotect_level"));
        map.put("fsource_trace",dataRow.get("fsource_trace"));
        map.put("fsource_tenant",dataRow.get("fsource_tenant"));
        map.put("fauto_compensate",cast2Str(dataRow.get("fauto_compensate")));
        dataCompInfo.put("var",map);
        return dataCompInfo;
    }

    /**
     * Only the string "1" gives "是"; null, any other string or a non-String value such as an
     * Integer 1 gives "否".
     */
    private String cast2Str(Object value) {
        if ("1".equals(value)) {
            return "是";
        }
        return "否";
    }

    /**
     * Known strategies become descriptions; any other value, including null, is passed through
     * D.s.
     */
    private String cast2Desc(Object value) {
        if ("CheckExist".equals(value)){
            return "目标单是否存在";
        }else if("CheckUpdate".equals(value)){
            return "目标单是否更新";

        }
        return D.s(value);
    }
}
