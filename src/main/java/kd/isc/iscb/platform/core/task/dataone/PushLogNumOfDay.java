/*
 * Pushes one event holding the number of t_isc_data_copy_exec_log rows created between the times
 * returned by DataPushUtil.getMidNightTime(1) and getMidNightTime(0). pushData simply calls
 * pushInfo. pushInfo opens a connection, runs the count query built by getReader, wraps the result
 * row with getInfo and pushes it. The connection is closed before the push.
 */
package kd.isc.iscb.platform.core.task.dataone;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.task.AbstractDataPush;
import kd.isc.iscb.platform.core.task.DataPushUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.io.ObjectReader;

public class PushLogNumOfDay extends AbstractDataPush implements Const {

    /**
     * 类名
     */
    private static final String className = "PushLogNumOfDay";

    /**
     * 日志 : kd.isc.iscb.platform.core.task.dataone.PushLogNumOfDay
     */
    private static final Log logger = LogFactory.getLog(PushLogNumOfDay.class);

    @Override
    public void pushData() {

        // 开始推送
        pushInfo();

    }


    /**
     * 组装并推送前一天的日志数量信息
     */
    private void pushInfo() {
        List<Object> dataList = new ArrayList<>(1);

        // 组装数据
        Connection cn = this.getConnection();
        ObjectReader<DataRow> reader = null;
        try {
            // count(*) with no grouping returns exactly one row, so dataList gets one entry. If
            // the query fails, the warning is logged and nothing is pushed.
            reader = this.getReader(cn);

            // 遍历
            for (DataRow row = reader.read(); row != null; row = reader.read()) {
                Map<String, Object> info = this.getInfo(row);
                dataList.add(info);
            }
        } catch (Exception e) {
            logger.warn(className + " :组装日志数量信息失败：" +  e);
        }finally {
            DbUtil.close(reader);
            DbUtil.close(cn);
        }
        int dataSize = dataList.size();
        if (dataSize>0){
            // 推送
            DataPushUtil.pushData(dataList);
        }

        logger.info(className + " :本批次推送日志数量个数：" + dataSize);
    }



    /**
     * 组装数据
     * @param row 原始数据
     * @return 要推送的数据
     */
    private Map<String, Object> getInfo(DataRow row) {
        // 初始化
        Map<String, Object> info = new HashMap<>(8);
        setHeadInfo(info);

        info.put("event_name","t_isc_lognum");

        // 具体数据
        Map<String,Object> map=new HashMap<>(8);
        // num is the alias of the count in getReader's query.
        map.put("log_num",row.get("num"));

        info.put("var",map);

        return info;
    }


    /**
     * 查询前一天的日志数量
     * @param cn 数据库的连接
     * @return 对单据每一行进行处理,获取对应的实体
     */
    private ObjectReader<DataRow> getReader(Connection cn) {
        List<Object> values = new ArrayList<>(2);
        List<Integer> types = new ArrayList<>(2);

        // Order matters: the first value binds fcreated_time>=? and the second fcreated_time<=?.
        // Both bounds are inclusive, so a row created exactly at the second time is counted.
        values.add(DataPushUtil.getMidNightTime(1));
        values.add(DataPushUtil.getMidNightTime(0));

        types.add(Types.TIMESTAMP);
        types.add(Types.TIMESTAMP);

        String querySql="select count(*) as num from t_isc_data_copy_exec_log where fcreated_time>=? and fcreated_time<=?";

        return DbUtil.executeQuery(cn, querySql, values, types);
    }

}
