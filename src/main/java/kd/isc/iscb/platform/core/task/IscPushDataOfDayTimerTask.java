/*
 * Scheduled task that, unless pushing is switched off for the tenant, runs every daily push
 * handler once.
 */
package kd.isc.iscb.platform.core.task;

import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

public class IscPushDataOfDayTimerTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(IscPushDataOfDayTimerTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        if (DataPushUtil.disablePush()) {
            return;
        }
        // 按天推送的处理器逐个推送
        Set<DataPushHandler> handlers = DataPushUtil.getHandlerOfDay();
        for (DataPushHandler handler : handlers) {
            try {
                // Each handler runs on its own: a failure is logged with the handler's class name
                // and the loop continues with the rest, in the set's unspecified order.
                handler.pushData();
            } catch (Exception e) {
                logger.warn("IscPushDataOfDayTimerTask，推送数据失败，类型为:" + handler.getClass().getName() + "，原因：", e);
            }
        }
    }
}
