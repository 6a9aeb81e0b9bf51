/*
 * Counts the rows of several tables and turns each count into a resource statistics event. Each
 * enum constant implements statisticalInfo with one SQL count on its own table. It passes the
 * query to getDataList when the count is a single total, or to getDataListByCategory when totals
 * are grouped by a type column. Both helpers build events through getInfo, which adds the shared
 * head fields, the event name and a nested var map with resource type, category, count and push
 * time. Several constants share one resource type, such as API, and are told apart only by
 * category; the caller supplies the connection, and nothing here closes it.
 */
package kd.isc.iscb.platform.core.task;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 资源统计数量枚举
 */
public enum ResourcesClassify {
    /**
     * 连接配置
     */
    DATABASE_LINK {
        @Override
        public List<Map<String, Object>> statisticalInfo(Connection cn) {
            // With a null prefix the category is the raw database type value. Each distinct type
            // becomes its own event.
            String sql = "SELECT fdatabase_type as category,count(fid) as count FROM t_isc_database_link GROUP BY fdatabase_type";
            return ResourcesClassify.getDataListByCategory(cn, sql, "连接配置", null);
        }
    },
    /**
     * 数据源
     */
    DATA_SOURCE {
        // Single-total constants pass a fixed category. Here the event has type 数据源 and category
        // ds.
        @Override
        public List<Map<String, Object>> statisticalInfo(Connection cn) {
            String sql = "SELECT count(fid) as count FROM t_isc_datasource";
            return ResourcesClassify.getDataList(cn, sql, "数据源", "ds");
        }
    },
    /**
     * 集成对象
     */
    META {
        @Override
        public List<Map<String, Object>> statisticalInfo(Connection cn) {
            String sql = "SELECT ftype as category,count(fid) as count FROM t_isc_dataschema GROUP BY ftype";
            return ResourcesClassify.getDataListByCategory(cn, sql, "集成对象", null);
        }
    },
    /**
     * 集成方案数
     */
    DATA_COPY {
        @Override
        public List<Map<String, Object>> statisticalInfo(Connection cn) {
            String sql = "SELECT count(fid) as count FROM t_iscb_data_copy";
            return ResourcesClassify.getDataList(cn, sql, "集成方案", "dc");
        }
    },
    /**
     * 启动方案数
     */
    TRIGGER {
        @Override
        public List<Map<String, Object>> statisticalInfo(Connection cn) {
            // Rows are grouped by trigger type, so raw values such as auto or manual become
            // categories with no prefix.
            String sql = "SELECT ftrigger_type as category,count(fid) as count FROM t_isc_data_copy_trigger GROUP BY ftrigger_type";
            return ResourcesClassify.getDataListByCategory(cn, sql, "启动方案", null);
        }
    },
    /**
     * 服务流程
     */
    FLOW {
        // The upper-case prefix FLOW gives categories of the form FLOW_ followed by the init mode
        // value.
        @Override
        public List<Map<String, Object>> statisticalInfo(Connection cn) {
            String sql = "SELECT finit_mode as category,count(fid) as count FROM t_isc_service_flow GROUP BY finit_mode";
            return ResourcesClassify.getDataListByCategory(cn, sql, "服务流程", "FLOW");
        }
    },
    /**
     * 值转换规则
     */
    VC {
        @Override
        public List<Map<String, Object>> statisticalInfo(Connection cn) {
            String sql = "SELECT frule_type as category,count(fid) as count FROM t_isc_value_conver_rule GROUP BY frule_type";
            return ResourcesClassify.getDataListByCategory(cn, sql, "值转换规则", "vc");
        }
    },
    /**
     * META_API
     */
    META_API {
        // META_API through SCRIPT all report type API. Only their category strings, from meta_api
        // to script_api, separate their events, so each category must stay distinct.
        @Override
        public List<Map<String, Object>> statisticalInfo(Connection cn) {
            String sql = "SELECT count(fid) as count FROM t_iscb_apic_by_meta_data";
            return ResourcesClassify.getDataList(cn, sql, "API", "meta_api");
        }
    },
    /**
     * DC_API
     */
    DC_API {
        @Override
        public List<Map<String, Object>> statisticalInfo(Connection cn) {
            String sql = "SELECT count(fid) as count FROM t_iscb_apic_by_dc_schema";
            return ResourcesClassify.getDataList(cn, sql, "API", "dc_api");
        }
    },
    /**
     * TRIGGER_API
     */
    TRIGGER_API {
        @Override
        public List<Map<String, Object>> statisticalInfo(Connection cn) {
            String sql = "SELECT count(fid) as count FROM t_iscb_apic_by_dc_trigger";
            return ResourcesClassify.getDataList(cn, sql, "API", "trigger_api");
        }
    },
    /**
     * VC_API
     */
    VC_API {
        @Override
        public List<Map<String, Object>> statisticalInfo(Connection cn) {
            String sql = "SELECT count(fid) as count FROM t_iscb_apic_by_vc";
            return ResourcesClassify.getDataList(cn, sql, "API", "vc_api");
        }
    },
    /**
     * FLOW_API
     */
    FLOW_API {
        @Override
        public List<Map<String, Object>> statisticalInfo(Connection cn) {
            String sql = "SELECT count(fid) as count FROM t_iscb_apic_by_sf";
            return ResourcesClassify.getDataList(cn, sql, "API", "flow_api");
        }
    },
    /**
     * EX_API
     */
    EX_API {
        @Override
        public List<Map<String, Object>> statisticalInfo(Connection cn) {
            String sql = "SELECT count(fid) as count FROM t_iscb_external_api";
            return ResourcesClassify.getDataList(cn, sql, "API", "ex_api");
        }
    },
    /**
     * WEB_API
     */
    WEB_API {
        @Override
        public List<Map<String, Object>> statisticalInfo(Connection cn) {
            String sql = "SELECT count(fid) as count FROM t_iscb_apic_webapi";
            return ResourcesClassify.getDataList(cn, sql, "API", "web_api");
        }
    },
    /**
     * SERVICE
     */
    SERVICE {
        @Override
        public List<Map<String, Object>> statisticalInfo(Connection cn) {
            String sql = "SELECT count(fid) as count FROM t_iscb_mservice_api";
            return ResourcesClassify.getDataList(cn, sql, "API", "service_api");
        }
    },
    /**
     * SCRIPT
     */
    SCRIPT {
        @Override
        public List<Map<String, Object>> statisticalInfo(Connection cn) {
            String sql = "SELECT count(fid) as count FROM t_iscb_apic_script";
            return ResourcesClassify.getDataList(cn, sql, "API", "script_api");
        }
    },
    /**
     * 队列服务
     */
    MQ {
        @Override
        public List<Map<String, Object>> statisticalInfo(Connection cn) {
            String sql = "SELECT ftype as category,count(fid) as count FROM t_iscb_mq_server GROUP BY ftype";
            return ResourcesClassify.getDataListByCategory(cn, sql, "队列服务", null);
        }
    },
    /**
     * 消息订阅
     */
    MQ_SUB {
        // MQ_SUB and MQ_PUB share type 消息主题, and BILL_DATA_SUB and BILL_DATA_PUB share 单据消息. Their
        // categories tell each pair apart.
        @Override
        public List<Map<String, Object>> statisticalInfo(Connection cn) {
            String sql = "SELECT count(fid) as count FROM t_iscb_mq_subscriber";
            return ResourcesClassify.getDataList(cn, sql, "消息主题", "mq_sub");
        }
    },
    /**
     * 消息发布
     */
    MQ_PUB {
        @Override
        public List<Map<String, Object>> statisticalInfo(Connection cn) {
            String sql = "SELECT count(fid) as count FROM t_iscb_mq_publisher";
            return ResourcesClassify.getDataList(cn, sql, "消息主题", "mq_pub");
        }
    },
    /**
     * 单据订阅
     */
    BILL_DATA_SUB {
        @Override
        public List<Map<String, Object>> statisticalInfo(Connection cn) {
            String sql = "SELECT count(fid) as count FROM t_iscb_mq_bill_data_sub";
            return ResourcesClassify.getDataList(cn, sql, "单据消息", "data_sub");
        }
    },
    /**
     * 单据发布
     */
    BILL_DATA_PUB {
        @Override
        public List<Map<String, Object>> statisticalInfo(Connection cn) {
            String sql = "SELECT count(fid) as count FROM t_iscb_mq_bill_data_pub";
            return ResourcesClassify.getDataList(cn, sql, "单据消息", "data_pub");
        }
    },
    /**
     * 文件导出
     */
    FILE_EXPORT {
        // FILE_EXPORT and FILE_IMPORT both report type 数据迁移, with categories file_export and
        // file_import.
        @Override
        public List<Map<String, Object>> statisticalInfo(Connection cn) {
            String sql = "SELECT count(fid) as count FROM t_iscb_export_file";
            return ResourcesClassify.getDataList(cn, sql, "数据迁移", "file_export");
        }
    },
    /**
     * 文件导入
     */
    FILE_IMPORT {
        @Override
        public List<Map<String, Object>> statisticalInfo(Connection cn) {
            String sql = "SELECT count(fid) as count FROM t_iscb_import_file";
            return ResourcesClassify.getDataList(cn, sql, "数据迁移", "file_import");
        }
    },
    /**
     * 数据对比
     */
    DATA_COMP {
        @Override
        public List<Map<String, Object>> statisticalInfo(Connection cn) {
            // Each distinct fstrategy value yields one 数据对比 event, with the raw strategy as its
            // category.
            String sql = "SELECT fstrategy as category,count(fid) as count FROM t_isc_data_comp GROUP BY fstrategy";
            return ResourcesClassify.getDataListByCategory(cn, sql, "数据对比", null);
        }
    },
    /**
     * 数据流资源
     */
    DATA_STREAM_RES {
        @Override
        public List<Map<String, Object>> statisticalInfo(Connection cn) {
            String sql = "SELECT ftype as category,count(fid) as count FROM t_iscx_res_main GROUP BY ftype";
            return ResourcesClassify.getDataListByCategory(cn, sql, "数据流资源", null);
        }
    };

    /**
     * Builds one event. The outer map gets the head fields from AbstractDataPush.setHeadInfo and
     * the event name, and the nested var map gets the counted values. push_time is read at call
     * time, so events built during one statisticalInfo call can differ slightly in time.
     */
    private static Map<String, Object> getInfo(String type, String category, int count) {
        Map<String, Object> info = new HashMap<>(12);
        // 设置head信息
        AbstractDataPush.setHeadInfo(info);
        Map<String, Object> map = new HashMap<>(12);
        map.put("resource_type", type);
        map.put("category", category);
        map.put("count", count);
        map.put("push_time", new Timestamp(System.currentTimeMillis()));
        info.put("var", map);
        // 事件名
        info.put("event_name", "t_isc_resource_statistics");
        return info;
    }

    private static List<Map<String, Object>> getDataList(Connection cn, String sql, String type, String category) {
        // The scalar query returns one total, converted with D.i. A total of 0 yields an empty
        // list, so a table with no rows sends no event. A total of 5 yields one event with count
        // 5.
        int count = D.i(DbUtil.executeScalar(cn, sql));
        List<Map<String, Object>> dataList = new ArrayList<>(1);
        if (count != 0) {
            Map<String, Object> info = getInfo(type, category, count);
            dataList.add(info);
        }
        return dataList;
    }

    private static List<Map<String, Object>> getDataListByCategory(Connection cn, String sql, String type,
            String prefix) {
        // Runs the grouped query with no parameters. The events follow the row order the database
        // returns, since the query has no ORDER BY.
        List<DataRow> dataRows = DbUtil.executeList(cn, sql, Collections.emptyList(), Collections.emptyList());
        List<Map<String, Object>> dataList = new ArrayList<>(dataRows.size());
        // Unlike getDataList there is no zero check here; every group row becomes an event.
        for (DataRow dr : dataRows
        ) {
            String category = D.s(dr.getValue("category"));
            // With prefix "vc" and rule type "2" the category becomes "vc_2". With a null prefix
            // it stays "2".
            category = prefix == null ? category : prefix + "_" + category;
            // The count column is converted with D.i to fit the int parameter of getInfo.
            Map<String, Object> info = getInfo(type, category, D.i(dr.getValue("count")));
            dataList.add(info);
        }
        return dataList;
    }

    /**
     * 获取资源数量
     */
    public abstract List<Map<String, Object>> statisticalInfo(Connection cn);

}
