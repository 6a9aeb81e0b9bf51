/*
 * Scheduled task that forwards rows of the runtime statistics table to the push endpoint, covering
 * at most one calendar month per run. getMonthStartAndEndTime derives the window from the latest
 * push log or, when there is no log, from the earliest statistics row. getTotalCount and
 * getDataPushReader then query that same window, and pushData streams the rows, converts each
 * through getPushValue and posts them in batches of 4000. A push log row is saved after each
 * batch, so the last log's end time is where the next run resumes.
 */
package kd.isc.iscb.platform.core.task;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;

public class DataPushTimerTask extends AbstractTask {

	private static Log logger = LogFactory.getLog(DataPushTimerTask.class);

	/**
	 * 执行调度任务
	 *
	 * @param requestContext
	 */
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) {
		// 判断开关
		if (DataPushUtil.disablePush()) {
			return;
		}
		// 获取日志表当前账套最晚的数据推送时间到最新 ;
		DataPushInfo monthStartAndEndTime = getMonthStartAndEndTime();
		// 没有待推送的运行时数据时，直接结束推送
		if (monthStartAndEndTime == null) {
			// Either no statistics rows exist at all or none lies after the last logged end time,
			// so there is nothing to send this run.
			return;
		}
		// 获取时间范围内的总数
		int totalCount = getTotalCount(monthStartAndEndTime);
		// The count is taken before the stream is opened; pushData relies on it to flush the final
		// partial batch.
		ObjectReader<DataRow> dataPushReader = null;
		Connection cn = getConnection();
		try {
			// 获取流式数据到dataReader中
			dataPushReader = getDataPushReader(cn, monthStartAndEndTime);
			pushData(dataPushReader, totalCount);
		} catch (Exception e) {
			// A failure while reading or pushing ends the run with only a warning; batches already
			// pushed keep their saved log, so the next run starts after the last one logged.
			logger.warn("推送集成云运行时数据失败，原因：" + e);
		} finally {
			DbUtil.close(dataPushReader);
			DbUtil.close(cn);
		}
	}

	private Connection getConnection() {
		return TX.__getConnection("ISCB", false);
	}

	private int getTotalCount(DataPushInfo monthStartAndEndTime) {
		// Uses the same exclusive bounds as getDataPushReader, so that the row counter in pushData
		// reaches totalCount on the last streamed row.
		String sql = "SELECT count(1) FROM t_iscb_runtime_stat WHERE fcreated_time > ? AND fcreated_time < ?";
		List<Object> values = Arrays.asList(monthStartAndEndTime.getMonthStartTime(),
				monthStartAndEndTime.getMonthEndTime());
		List<Integer> types = Arrays.asList(Types.TIMESTAMP, Types.TIMESTAMP);
		Connection cn = getConnection();
		try {
			return D.i(DbUtil.executeCount(cn, sql, values, types));
		} finally {
			DbUtil.close(cn);
		}
	}

	/**
	 * 获取查询数据流
	 *
	 * @param cn
	 * @param monthStartAndEndTime
	 * @return
	 */
	private ObjectReader<DataRow> getDataPushReader(Connection cn, DataPushInfo monthStartAndEndTime) {
		// Rows come oldest first, which lets pushData treat a batch's first and last rows as its
		// logged start and end times.
		String sql = "SELECT fdcr_total_count,fdcr_failed_count,fdct_total_count,fdct_failed_count,fdcw_total_count,"
				+ "fdcw_failed_count,fapi_total_count,fapi_failed_count,fsf_total_count,fsf_failed_count,"
				+ "fmq_pubished_count,fmq_consumed_count,fmq_published_bytes,fmq_consumed_bytes,fperiod_hour,fperiod_day,fperiod_week,"
				+ "fperiod_month,fperiod_quarter,fperiod_year,fserver,fcreated_time ,fdf_stream_count,fdf_execute_count,fdf_execute_failed,fdf_fiber_count,fdf_fiber_complete "
				+ "FROM t_iscb_runtime_stat WHERE fcreated_time > ? AND fcreated_time < ? " + "ORDER BY fcreated_time ASC";
		List<Object> values = Arrays.asList(monthStartAndEndTime.getMonthStartTime(),
				monthStartAndEndTime.getMonthEndTime());
		List<Integer> types = Arrays.asList(Types.TIMESTAMP, Types.TIMESTAMP);
		return DbUtil.executeQuery(cn, sql, values, types);
	}

	/**
	 * 一个月为单位进行推送
	 *
	 * @param dataPushReader
	 * @param totalCount
	 */
	private void pushData(ObjectReader<DataRow> dataPushReader, int totalCount) {
		// i counts rows over the whole run and decides when to flush; count holds the rows in the
		// current batch and is reset after each flush.
		int i = 0;
		int count = 0;
		Timestamp logStartTime = null;
		Timestamp logEndTime = null;
		List<Object> dataInfo = new ArrayList<>(4000);
		DataRow item = dataPushReader.read();
		while (item != null) {
			if (count == 0) {
				logStartTime = getCreatedTime(item);
			}
			i++;
			count++;
			// 获取推送数据集合
			dataInfo.add(getPushValue(item));
			// Flush every 4000 rows and at the last row. With totalCount 9500, pushes happen at i
			// = 4000, 8000 and 9500, sending 4000, 4000 and 1500 rows; each log is saved only
			// after its HTTP push returns.
			if (i % 4000 == 0 || i == totalCount) {
				logEndTime = getCreatedTime(item);
				// 推送数据
				DataPushUtil.pushData(dataInfo);
				// 记录推送日志: 成功个数、时间段、状态
				savePushLog(count, logStartTime, logEndTime);
				// 数据推送完毕，进行数据清空，释放内存空间
				dataInfo.clear();
				count = 0;
			}
			item = dataPushReader.read();
		}
	}

	/**
	 * 获取数据创建时间
	 *
	 * @param item
	 * @return
	 */
	private Timestamp getCreatedTime(DataRow item) {
		return D.t(item.getValue("fcreated_time"));
	}

	/**
	 * 获取起始时间-》每个月
	 *
	 * @return DataPushInfo
	 */
	private DataPushInfo getMonthStartAndEndTime() {
		// 从日志表中获取最新数据的截至日期，作为起始日期
		Timestamp startTime;
		Timestamp endTime;
		// The latest log row decides the mode: resume after its end time, or on a first run start
		// from the earliest statistics row.
		DataRow dataRow = getStartTimeFromLog();
		if (dataRow != null) {
			/* 起始日期 */
			startTime = D.t(dataRow.getValue("fend_time"));
			// 根据截至日期之后最早的运行时数据获取下一个月截止日期，跳过没有数据的月份
			Timestamp nextCreatedTime = getNextCreatedTime(startTime);
			if (nextCreatedTime == null) {
				return null;
			}
			// The window ends one month after the first unpushed row rather than after startTime,
			// so months with no data are skipped instead of producing empty runs; the lower bound
			// still stays at the log's end time.
			endTime = getEndTime(nextCreatedTime);
		} else {
			// 当前账套的运行时数据中最早的一个日期，便于确定起始时间
			Timestamp startTimeFromRunTimeState = getStartTimeFromRunTimeState();
			if (startTimeFromRunTimeState == null) {
				return null;
			}
			// Start one day before the earliest row because the lower bound is exclusive and that
			// row would otherwise be left out; the window then spans one month from the shifted
			// start.
			startTime = new Timestamp(startTimeFromRunTimeState.getTime() - 24 * 60 * 60 * 1000L);
			// 获取下一个月日期
			endTime = getEndTime(startTime);
		}
		DataPushInfo dataPushInfo = new DataPushInfo();
		dataPushInfo.setMonthStartTime(startTime);
		dataPushInfo.setMonthEndTime(endTime);
		return dataPushInfo;
	}

	/**
	 * 根据起始时间获取下一个月
	 *
	 * @param startTime
	 * @return
	 */
	private Timestamp getEndTime(Timestamp startTime) {
		// 起始时间加一个月
		Calendar cal = Calendar.getInstance();
		cal.setTime(startTime);
		// Calendar.add clamps to the last day of a shorter month, so a start on the 31st ends on
		// the 30th when the next month has 30 days; the default time zone applies.
		cal.add(Calendar.MONTH, 1);
		return new Timestamp(cal.getTime().getTime());
	}

	/**
	 * 保存一批数据的推送日志
	 *
	 * @param count
	 * @param logStartTime
	 * @param logEndTime
	 */
	private void savePushLog(int count, Timestamp logStartTime, Timestamp logEndTime) {
		// One log row per pushed batch: count is the batch size, and the start and end times are
		// the created times of the batch's first and last rows.
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("isc_runtime_push_log");
		obj.set("create_time", getLogCreateTime());
		obj.set("end", 0);
		obj.set("count", count);
		obj.set("start_time", logStartTime);
		obj.set("end_time", logEndTime);
		obj.set("state", "1");
		OperationResult result = OperationServiceHelper.executeOperate("save", "isc_runtime_push_log",
				new DynamicObject[] { obj }, OperateOption.create());
		CommonUtil.check(result);
	}

	/**
	 * 获取日志插入时间
	 *
	 * @return
	 */
	private Timestamp getLogCreateTime() {
		Calendar date = Calendar.getInstance();
		return new Timestamp(date.getTimeInMillis());
	}

	/**
	 * 获取数据推送的数据格式
	 *
	 * @param info 数据推送数据
	 */
	private Map<String, Object> getPushValue(DataRow info) {
		// Each row becomes a map holding the fixed header, a constant event name and the row's
		// fields under var. setHeadInfo runs once per row, so every record gets its own push_time
		// and repeats the tenant and account lookups.
		Map<String, Object> map = new HashMap<>(24);
		// 设置头信息
		AbstractDataPush.setHeadInfo(map);
		map.put("event_name", "t_isc_runtime");
		Map<String, Object> data = new HashMap<>(24);
		data.put("api_failed_count", info.get("fapi_failed_count"));
		data.put("api_total_count", info.getValue("fapi_total_count"));
		data.put("dcr_failed_count", info.getValue("fdcr_failed_count"));
		data.put("dcr_total_count", info.getValue("fdcr_total_count"));
		data.put("dct_failed_count", info.getValue("fdct_failed_count"));
		data.put("dct_total_count", info.getValue("fdct_total_count"));
		data.put("dcw_failed_count", info.getValue("fdcw_failed_count"));
		data.put("dcw_total_count", info.getValue("fdcw_total_count"));
		data.put("mq_consumed_bytes", info.getValue("fmq_consumed_bytes"));
		data.put("mq_consumed_count", info.getValue("fmq_consumed_count"));
		data.put("mq_published_bytes", info.getValue("fmq_published_bytes"));
		data.put("mq_pubished_count", info.getValue("fmq_pubished_count"));
		data.put("sf_failed_count", info.getValue("fsf_failed_count"));
		data.put("sf_total_count", info.getValue("fsf_total_count"));
		data.put("created_time", info.getValue("fcreated_time"));
		data.put("period_hour", info.getValue("fperiod_hour"));
		data.put("period_day", info.getValue("fperiod_day"));
		data.put("period_week", info.getValue("fperiod_week"));
		data.put("period_month", info.getValue("fperiod_month"));
		data.put("period_quarter", info.getValue("fperiod_quarter"));
		data.put("period_year", info.getValue("fperiod_year"));
		data.put("server", info.getValue("fserver"));
		// The fdf_ columns keep their f prefix as keys and go through D.l; the other values are
		// put as read from the row.
		data.put("fdf_stream_count", D.l(info.getValue("fdf_stream_count")));
		data.put("fdf_execute_count", D.l(info.getValue("fdf_execute_count")));
		data.put("fdf_execute_failed", D.l(info.getValue("fdf_execute_failed")));
		data.put("fdf_fiber_count", D.l(info.getValue("fdf_fiber_count")));
		data.put("fdf_fiber_complete", D.l(info.getValue("fdf_fiber_complete")));
		map.put("var", data);
		return map;
	}

	/**
	 * 获取当前账套的起始时间
	 *
	 * @return
	 */
	private DataRow getStartTimeFromLog() {
		Connection cn = getConnection();
		DataRow row = null;
		try {
			// The latest log is chosen by fcreate_time; a query failure is rethrown, so the run stops
			// instead of restarting from the earliest runtime row.
			String sql = "SELECT TOP 1 fstart_time,fend_time FROM t_isc_runtime_push_log ORDER BY fcreate_time DESC;";
			row = DbUtil.executeRow(cn, sql, Collections.emptyList(), Collections.emptyList());
		} catch (Exception e) {
			logger.warn("获取历史数据推送日志记录表中的数据失败：", e);
			// The rethrown exception leaves execute uncaught, because the window is computed
			// before its try block.
			throw e;
		} finally {
			DbUtil.close(cn, true);
		}
		return row;
	}


	// 获取截至日期之后运行时数据记录表中的最小时间
	private Timestamp getNextCreatedTime(Timestamp endTime) {
		Connection cn = getConnection();
		try {
			String sql = "SELECT TOP 1 fcreated_time FROM t_iscb_runtime_stat WHERE fcreated_time > ? ORDER BY fcreated_time ASC";
			DataRow row = DbUtil.executeRow(cn, sql, Collections.singletonList(endTime),
					Collections.singletonList(Types.TIMESTAMP));
			// Returns the first row created strictly after the last logged end time; null means
			// every row has already been pushed.
			return row == null ? null : D.t(row.getValue("fcreated_time"));
		} finally {
			DbUtil.close(cn, true);
		}
	}

	// 获取当前账套运行时数据记录表中的最小时间
	private Timestamp getStartTimeFromRunTimeState() {
		Connection cn = getConnection();
		Timestamp created_time = null;
		try {
			String sql = "SELECT TOP 1 fcreated_time FROM t_iscb_runtime_stat ORDER BY fcreated_time ASC;";
			DataRow row = DbUtil.executeRow(cn, sql, Collections.emptyList(), Collections.emptyList());
			if (row != null) {
				created_time = D.t(row.getValue("fcreated_time"));
			}
		} catch (Exception e) {
			// Failures are only logged; the resulting null makes execute end the run without
			// pushing.
			logger.warn("获取当前账套运行时数据记录表中最小时间失败：", e);
		} finally {
			DbUtil.close(cn, true);
		}
		return created_time;
	}
}
