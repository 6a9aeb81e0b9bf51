package kd.isc.iscb.platform.core.task;

/**
 * 数据推送处理器
 */
public interface DataPushHandler {

    /**
     * 推送数据
     */
    void pushData();
}
