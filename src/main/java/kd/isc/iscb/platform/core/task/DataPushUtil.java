/*
 * Shared registry and helpers for the push tasks. When the class loads it builds the endpoint
 * address and the day and week handler sets once. It also provides the tenant switch, sends a
 * batch and computes midnight timestamps used as period keys. The timer tasks read the handler
 * sets and call pushData, and all of this state sits in static fields shared by every caller.
 */
package kd.isc.iscb.platform.core.task;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.task.dataone.PushApiInvokeOfDay;
import kd.isc.iscb.platform.core.task.dataone.PushDataLinkInfoOfDay;
import kd.isc.iscb.platform.core.task.dataone.PushLogNumOfDay;
import kd.isc.iscb.platform.core.task.week.PushDataStreamTriggerParams;
import kd.isc.iscb.platform.core.task.week.PushDbcInfoOfWeek;
import kd.isc.iscb.platform.core.task.week.PushScriptConsumeTime;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Cipher;
import kd.isc.iscb.util.misc.NetUtil;

public class DataPushUtil {

    /** 日志 */
    private static final Log logger = LogFactory.getLog(DataPushUtil.class);
    /** POA数据推送基础地址 */
    public static final String PUSH_URL;
    /** 每次查询最大数值 */
    public static final int QUERY_MAX = 300;
    /** 按天推送数据的处理器 */
    private static final Set<DataPushHandler> PUSH_DATA_DAY = new HashSet<>(12);
    /** 按周推送数据的处理器 */
    private static final Set<DataPushHandler> PUSH_DATA_WEEK = new HashSet<>(12);
    static {
        // 从配置文件中进行获取url地址
        Properties properties = new Properties();
        InputStream in = null;
        try {
            in = DataPushUtil.class.getResourceAsStream("/iscb/poa.properties");
            // Loads the properties from the classpath; on IOException a warning is logged and the
            // properties stay empty, so each decrypt below is given null.
            properties.load(in);
        } catch (IOException e) {
            logger.warn("从配置文件获取接口信息失败：", e);
        } finally {
            DbUtil.close(in);
        }
        String url = Cipher.decrypt(properties.getProperty("url"));
        String client_secret = Cipher.decrypt(properties.getProperty("client_secret"));
        String client_id = Cipher.decrypt(properties.getProperty("client_id"));
        String project = Cipher.decrypt(properties.getProperty("project"));
        String store = Cipher.decrypt(properties.getProperty("store"));
        // The decrypted url is the base, and the other four decrypted values become its query
        // parameters; the address is computed once per class load.
        PUSH_URL = url + "?client_secret=" + client_secret + "&client_id=" + client_id + "&project=" + project + "&store=" + store;
        // 初始化到队列
        // ---------------------day
        // t_isc_global_parameters
        PUSH_DATA_DAY.add(new PushGlobalParametersOfDay());
        // t_isc_trigger
        PUSH_DATA_DAY.add(new PushTriggerParametersOfDay());
        // t_isc_schema
        PUSH_DATA_DAY.add(new PushSchemaParametersOfDay());
        PUSH_DATA_DAY.add(new PushFlowParametersOfDay());
        PUSH_DATA_DAY.add(new PushDataCompParametersOfDay());
        // t_iscb_integrated_resources
        PUSH_DATA_DAY.add(new PushIntegratedResourcesStatOfDay());

        PUSH_DATA_DAY.add(new PushApiInvokeOfDay()); // t_isc_api_invoke
        PUSH_DATA_DAY.add(new PushDataLinkInfoOfDay()); // isc_data_link_info
        PUSH_DATA_DAY.add(new PushLogNumOfDay()); // isc_log_num
        // ---------------------day

        // ---------------------week
        PUSH_DATA_WEEK.add(new PushDbcInfoOfWeek());
        PUSH_DATA_WEEK.add(new PushDataStreamTriggerParams());
        PUSH_DATA_WEEK.add(new PushScriptConsumeTime());
        // ---------------------week
    }

    /**
     * Returns the live set, not a copy. As a HashSet it iterates in an order unrelated to the adds
     * above, and changes made by a caller affect every later run.
     */
    public static Set<DataPushHandler> getHandlerOfDay() {
        return PUSH_DATA_DAY;
    }

    public static Set<DataPushHandler> getHandlerOfWeek() {
        return PUSH_DATA_WEEK;
    }

    /** 清空按天推送的处理器 */
    protected void clean() {
        // An instance method that empties the static day set for every caller; getHandlerOfDay
        // then returns that same, now empty, set.
        PUSH_DATA_DAY.clear();
    }

    /**
     * 判断是否关闭运行时数据平台运行时数据推送功能
     *
     * @return
     */
    public static boolean disablePush() {
        // 通过租户参数判断
        return "false".equalsIgnoreCase(D.s(ContextUtil.getTenantProperty("ISC_JOIN_DATA_IMPROVEMENT")));
    }

    public static void pushData(List<Object> body) {
        // The whole list goes to NetUtil.httpInvoke as one UTF-8 body; the runtime statistics task
        // sends up to 4000 records per call.
        NetUtil.httpInvoke(PUSH_URL, body, "UTF-8");
    }

    /**
     * 获取num天前的00:00:00时间
     *
     * @param num 天数
     * @return
     */
    public static Timestamp getMidNightTime(int num) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Truncate the current time to 00:00:00.000 in the default time zone, then step back num
        // days: num 1 gives the start of yesterday, and num 0 the start of today.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, -num);
        return D.t(calendar.getTime());
    }
}
