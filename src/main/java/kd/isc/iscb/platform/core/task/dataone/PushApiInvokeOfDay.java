/*
 * Pushes one event for each row of t_isc_api_invoke_stat. pushData fetches all primary keys of the
 * isc_api_invoke_stat entity, splits them into batches of DataPushUtil.QUERY_MAX and passes each
 * batch to pushInfo. pushInfo opens its own connection for the batch and reads the matching rows
 * through getReader's parameterised IN query. It turns each row into an event map with getInfo and
 * sends the whole batch in one DataPushUtil.pushData call. Batches do not depend on one another,
 * so a read failure in one batch is logged and the next batch still runs.
 */
package kd.isc.iscb.platform.core.task.dataone;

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
import kd.isc.iscb.platform.core.task.AbstractDataPush;
import kd.isc.iscb.platform.core.task.DataPushUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.io.ObjectReader;

public class PushApiInvokeOfDay extends AbstractDataPush implements Const {

    /**
     * 类名
     */
    private static final String className = "PushApiInvokeOfDay";

    /**
     * 日志 : kd.isc.iscb.platform.core.task.dataone.PushApiInvokeOfDay
     */
    private static final Log logger = LogFactory.getLog(PushApiInvokeOfDay.class);

    @Override
    public void pushData() {

        // api调用表的全部信息
        List<Object> apiInvokeIds = QueryServiceHelper.queryPrimaryKeys("isc_api_invoke_stat", null, null, -1);
        logger.info(className +":查询API调用总个数：" + apiInvokeIds.size());

        // 开始分批推送
        // Partition gives consecutive sublists of at most 300 ids. For example, 650 ids give
        // batches of 300, 300 and 50. With no ids there are no batches and nothing is pushed.
        List<List<Object>> apiInvokeIdsList = Lists.partition(apiInvokeIds, DataPushUtil.QUERY_MAX);
        for (List<Object> apiInvokeIdList : apiInvokeIdsList) {
            // Each call opens and closes its own connection, so a batch whose read fails does not
            // stop the later ones.
            pushInfo(apiInvokeIdList);
        }

    }


    /**
     * 组装并推送该批次API信息
     * @param apiInvokeIdList 该批次的API调用id
     */
    private void pushInfo(List<Object> apiInvokeIdList) {
        int size = apiInvokeIdList.size();
        List<Object> dataList = new ArrayList<>(size);

        // 组装数据
        Connection cn = this.getConnection();
        ObjectReader<DataRow> reader = null;
        // A failure while querying or reading is only logged as a warning; rows read before the
        // failure stay in dataList and are still pushed below.
        try {
            reader = this.getReader(cn,apiInvokeIdList,size);

            // 遍历
            for (DataRow row = reader.read(); row != null; row = reader.read()) {
                Map<String, Object> info = this.getInfo(row);
                dataList.add(info);
            }
        } catch (Exception e) {
            logger.warn(className + " :组装API调用报表信息失败：" +  e);
        }finally {
            // The reader is closed before the connection it was opened on.
            DbUtil.close(reader);
            DbUtil.close(cn);
        }
        int dataSize = dataList.size();
        // An empty result sends nothing, for example when the read failed at the first row, but
        // the count of zero is still logged.
        if (dataSize>0){
            // 推送
            DataPushUtil.pushData(dataList);
        }

        logger.info(className + " :本批次推送API个数：" + dataSize);
    }


    /**
     * 组装数据
     * @param api 原始数据
     * @return 要推送的数据
     */
    private Map<String, Object> getInfo(DataRow api) {
        // 初始化
        Map<String, Object> map = new HashMap<>(14);
        // setHeadInfo from the base class fills the header first, and the event name and payload
        // are then added under event_name and var.
        setHeadInfo(map);

        map.put("event_name","t_isc_api_invokeinfo");


        // 具体数据
        Map<String, Object> info = new HashMap<>();
        // Payload keys are the column names without the leading f, so fapi_number becomes
        // api_number; values are passed through as read.
        info.put("api_id",api.get("fid"));
        info.put("api_type",api.get("fapi_type"));
        info.put("api_number",api.get("fapi_number"));
        info.put("api_name",api.get("fapi_name"));
        info.put("api_state",api.get("fapi_state"));

        info.put("invoke_count",api.get("finvoke_count"));
        info.put("success_count",api.get("fsuccess_count"));
        info.put("failed_count",api.get("ffailed_count"));
        info.put("last_invoke_time",api.get("flast_invoke_time"));

        map.put("var",info);

        return map;
    }


    /**
     * 依据该批次的单据id，查询一批信息，组成数据集合
     * @param cn 数据库的连接
     * @param apiInvokeIdList 单据id
     * @param size 单据id个数
     * @return 对单据每一行进行处理,获取对应的实体
     */
    private ObjectReader<DataRow> getReader(Connection cn, List<Object> apiInvokeIdList, int size) {

        StringBuilder querySql = new StringBuilder();
        List<Object> values = new ArrayList<>(size);
        List<Integer> types = new ArrayList<>(size);

        querySql.append("select fid,fapi_type,fapi_number,fapi_name,fapi_state , finvoke_count,fsuccess_count,ffailed_count,flast_invoke_time from t_isc_api_invoke_stat ");
        querySql.append(" where fid in (");
        // Adds one placeholder per id, with commas between them, so 3 ids give in (?,?,?).
        // Partition never yields an empty sublist, so the list is never empty here.
        for (int i = 0; i < size; i++) {
            querySql.append('?');
            if (i < size - 1) {
                querySql.append(',');
            }
            values.add(apiInvokeIdList.get(i));
            // values and types grow together, one pair per placeholder, so each id binds as BIGINT
            // in the same order as its placeholder.
            types.add(Types.BIGINT);
        }
        querySql.append(')');


        return DbUtil.executeQuery(cn, querySql.toString(), values, types);
    }
}
