/*
 * Pushes a single record of global settings. The record combines the log keep days, read from the
 * params JSON of one scheduler job, with several application parameters taken from the cached
 * parameter map. Each setting is turned into a readable label before the record is pushed as a
 * one-element list.
 */
package kd.isc.iscb.platform.core.task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;

/**
 * 定时推送全局参数信息
 */
public class PushGlobalParametersOfDay extends AbstractDataPush{

    /**
     * Exactly one record is pushed on each run.
     */
    @Override
    public void pushData() {
        Map<String, Object> globalInfo = getGlobalInfo();
        DataPushUtil.pushData(Collections.singletonList(globalInfo));
    }

    /**
     * 组装全局参数信息
     */
    private Map<String,Object> getGlobalInfo() {
        //日志保留时长信息
        String logKeepDays = getLogKeepDays();

        //应用参数
        Map<String, Object> appParam = getAppParam();

        Map<String, Object> globalInfo = new HashMap<>(16);
        setHeadInfo(globalInfo);
        globalInfo.put("event_name","t_isc_global_parameters");
        Map<String, Object> map = new HashMap<>();
        // keep_days is null when the job record is missing or its params do not parse to a map.
        map.put("keep_days",logKeepDays);
        // Each cached parameter goes through D.s before labelling, and the label helpers compare
        // exact strings. For example, only "true" counts as enabled.
        map.put("enable_trace",getEnableTraceName(D.s(appParam.get("enable_trace"))));
        map.put("event_push_type",getPushTypeName(D.s(appParam.get("event_push_type"))));
        map.put("enable_control",getEnableControlName(D.s(appParam.get("enable_control"))));
        map.put("enable_http_trace",getEnableHttpTraceName(D.s(appParam.get("enable_http_trace"))));
        // enable_isc_es uses the same "true" → "启用" rule as enable_http_trace.
        map.put("enable_isc_es",getEnableHttpTraceName(D.s(appParam.get("enable_isc_es"))));
        globalInfo.put("var",map);

        return globalInfo;
    }

    private String getEnableHttpTraceName(String type) {
        String name;
        if ("true".equals(type)) {
            name = "启用";
        }else{
            name = "禁用";
        }
        return name;
    }

    /**
     * Only "yes" gives "是"; any other value gives "否".
     */
    private String getEnableControlName(String type) {
        String name;
        if ("yes".equals(type)) {
            name =  "是";
        }else{
            name = "否";
        }
        return name;

    }

    /**
     * Anything other than "polling", including null, is reported as "MQ".
     */
    private String getPushTypeName(String pushType) {

        String name;
        if ("polling".equals(pushType)) {
            name =  "轮询";
        }else{
            name = "MQ";
        }
        return name;
    }

    private String getEnableTraceName(String type) {
        String name;
        if ("true".equals(type)) {
            name =  "启用";
        }else {
            name = "禁用";
        }
        return name;
    }

    private Map<String, Object> getAppParam() {
        return AppParameterServiceHelper.getAllParametersFromCache();
    }

    /**
     * 获取保存日志时长信息
     */
    private String getLogKeepDays() {
        // Selects one scheduler job by its fixed id; only its "params" property is loaded.
        QFilter[] filters = {new QFilter("id","=","067CRZKD+/A5")};
        DynamicObject job =  BusinessDataServiceHelper.loadSingle("sch_job", "params", filters);

        if (job == null) {
            return null;
        }
        String params = job.getString("params");
        // The params string is parsed as JSON and read as a map; keep_days is then taken from it.
        Map<String, Object> map = (Map<String, Object>)Script.parseJson(params);
        if (map == null) {
            return null;
        }

        return D.s(map.get("keep_days"));
    }
}
