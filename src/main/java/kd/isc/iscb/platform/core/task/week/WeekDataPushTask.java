/*
 * Scheduled task that runs every weekly data-push handler from DataPushUtil, unless pushing is
 * disabled.
 */
package kd.isc.iscb.platform.core.task.week;

import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.isc.iscb.platform.core.task.DataPushHandler;
import kd.isc.iscb.platform.core.task.DataPushUtil;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 执行周数据推送处理器的任务
 */
public class WeekDataPushTask extends AbstractTask {
	private static final Log logger = LogFactory.getLog(WeekDataPushTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		if (DataPushUtil.disablePush()) {
			return;
		}
		Set<DataPushHandler> handlers = DataPushUtil.getHandlerOfWeek();
		// Each handler runs in its own try block, so a failing handler is logged with its class
		// name and the remaining handlers still push their data.
		for (DataPushHandler handler : handlers) {
			try {
				handler.pushData();
			} catch (Exception e) {
				logger.warn("WeekDataPushTask，推送数据失败，类型为:" + handler.getClass().getName() + "，原因：" + StringUtil.getCascadeMessage(e), e);
			}
		}
	}
}
