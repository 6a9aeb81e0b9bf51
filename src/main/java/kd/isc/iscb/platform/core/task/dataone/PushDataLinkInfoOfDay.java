/*
 * Pushes one event for each database link configuration. pushData fetches all primary keys of the
 * isc_database_link entity and splits them into batches of DataPushUtil.QUERY_MAX. It opens a
 * single connection and first uses it in getLinkTypeInfo to build a map from connection type code
 * to name. The same connection then serves every pushInfo batch and is closed once after all
 * batches. In each batch, getReader runs an IN query, and getInfo replaces the stored database
 * type code with its name from that map.
 */
package kd.isc.iscb.platform.core.task.dataone;

import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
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
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;

public class PushDataLinkInfoOfDay extends AbstractDataPush implements Const {

    /**
     * 类名
     */
    private static final String className = "PushDataLinkInfoOfDay";

    /**
     * 日志 : kd.isc.iscb.platform.core.task.dataone.PushDataLinkInfoOfDay
     */
    private static final Log logger = LogFactory.getLog(PushDataLinkInfoOfDay.class);


    @Override
    public void pushData() {

        // 数据链接配置表的全部信息
        List<Object> objects = QueryServiceHelper.queryPrimaryKeys("isc_database_link", null, null, -1);
        logger.info(className +" :查询连接配置总个数：" + objects.size());

        // 开始分批推送
        List<List<Object>> lists = Lists.partition(objects, DataPushUtil.QUERY_MAX);

        Connection cn = this.getConnection();
        try {
            // 获取连接类型
            Map<String,Object> linkTypeMap = this.getLinkTypeInfo(cn);
            for (List<Object> list : lists) {
                // 每批次处理数据
                this.pushInfo(list,cn,linkTypeMap);
            }
        } finally {
            // The shared connection is closed only here, after all batches, and is still closed if
            // pushing a batch throws.
            DbUtil.close(cn);
        }

    }


    /**
     * 连接类型 maps
     * @param cn 连接
     * @return 连接类型编码到名称的映射
     */
    private Map<String, Object> getLinkTypeInfo(Connection cn) {
        ObjectReader<DataRow> reader = null;
        Map<String, Object> map = new HashMap<>(16);
        // A query failure is logged and the map built so far is returned, possibly empty; any
        // database_type whose code is missing then comes out null.
        try {
            reader = getLinkInfoMapReader(cn);

            // 遍历
            for (DataRow row = reader.read(); row != null; row = reader.read()) {
                // Keys go through D.s so they match the D.s lookup in getInfo. A later row with
                // the same fnumber overwrites the earlier name.
                map.put(D.s(row.get("fnumber")),row.get("fname"));
            }
        } catch (Exception e) {
            logger.warn(className + " :查询连接类型 信息失败：" + e);
        }finally {
            DbUtil.close(reader);
        }

        return map;
    }

    /**
     * 生成读链接类型的reader
     * @param cn 连接
     * @return 类型list
     */
    private ObjectReader<DataRow> getLinkInfoMapReader(Connection cn) {
        // The left join keeps types that have no zh_CN name row; for those the name is null.
        String sql="select  A.fnumber,B.fname from t_iscb_connection_type A left join          t_iscb_connection_type_l B on B.fid = A.fid AND B.flocaleid = 'zh_CN'";
        return DbUtil.executeQuery(cn, sql,Collections.emptyList(), Collections.emptyList());
    }


    /**
     * 组装并推送该批次数据链接信息
     * @param list 该批次的连接配置id
     */
    private void pushInfo(List<Object> list,Connection cn,Map<String,Object> linkTypeMap) {
        int size = list.size();
        List<Object> dataList = new ArrayList<>(size);

        // 组装数据
        ObjectReader<DataRow> reader = null;
        // A failure in one batch is logged and the rows read before it are still pushed; the
        // shared connection stays open for the next batch.
        try {
            reader = this.getReader(cn,list,size);
            // 遍历
            for (DataRow row = reader.read(); row != null; row = reader.read()) {
                Map<String, Object> info = this.getInfo(row,linkTypeMap);
                dataList.add(info);
            }
        } catch (Exception e) {
            logger.warn(className + " :组装连接配置报表信息失败：" +  e);
        }finally {
            // Only the reader is closed here, because pushData owns the connection.
            DbUtil.close(reader);
        }
        int dataSize = dataList.size();
        if (dataSize>0){
            // 推送
            DataPushUtil.pushData(dataList);
        }

        logger.info(className + " :本批次推送连接配置个数：" + dataSize);
    }

    /**
     * 组装数据
     * @param row 原始数据
     * @param linkTypeMap 连接类型
     * @return 要推送的数据
     */
    private Map<String, Object> getInfo(DataRow row, Map<String, Object> linkTypeMap) {
        // 初始化
        Map<String, Object> info = new HashMap<>(12);
        Map<String, Object> map = new HashMap<>();
        setHeadInfo(map);

        map.put("event_name","t_isc_datalink_info");


        // 具体数据
        info.put("link_id",row.get("fid"));
        info.put("number",row.get("fnumber"));
        info.put("name",row.get("fname"));
        // fdatabase_type holds the type code, which the map turns into the name. The value is null
        // when the code is not in the map.
        info.put("database_type",linkTypeMap.get(D.s(row.get("fdatabase_type"))));
        info.put("state",row.get("fstate"));

        map.put("var",info);

        return map;
    }


    /**
     * 依据该批次的单据id，查询一批信息，组成数据集合
     * @param cn 数据库的连接
     * @param idList 单据id
     * @param size 单据id个数
     * @return 对单据每一行进行处理,获取对应的实体
     */
    private ObjectReader<DataRow> getReader(Connection cn, List<Object> idList, int size) {
        StringBuilder querySql = new StringBuilder();
        List<Object> values = new ArrayList<>(size);
        List<Integer> types = new ArrayList<>(size);

        querySql.append("select A.fid,A.fnumber,B.fname,A.fdatabase_type,A.fstate  from t_isc_database_link A ");
        // The left join keeps links that have no zh_CN name row, and their name is then null.
        querySql.append(" left join t_isc_database_link_l B on B.fid=A.fid and B.flocaleid='zh_CN'");
        querySql.append(" where A.fid in(");
        // Builds one placeholder per id, so 2 ids give in(?,?). Each id is bound as BIGINT in the
        // same order as its placeholder.
        for (int i = 0; i < size; i++) {
            querySql.append('?');
            if (i < size - 1) {
                querySql.append(',');
            }
            values.add(idList.get(i));
            types.add(Types.BIGINT);
        }
        querySql.append(')');

        return DbUtil.executeQuery(cn, querySql.toString(), values, types);
    }
}
