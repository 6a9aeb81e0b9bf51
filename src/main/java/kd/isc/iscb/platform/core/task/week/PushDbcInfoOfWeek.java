/*
 * Sums a week of database compare and copy task statistics into one report event and pushes it
 * only when at least one task ran. The same aggregate query runs against the compare table and the
 * copy table over one time window, each through its own connection. sumOfInfo then adds the two
 * rows column by column and wraps the totals with the event name and header fields.
 */
package kd.isc.iscb.platform.core.task.week;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.task.AbstractDataPush;
import kd.isc.iscb.platform.core.task.DataPushUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 周复制和比对报表信息
 */
public class PushDbcInfoOfWeek extends AbstractDataPush {

	private static final Log logger = LogFactory.getLog(PushDbcInfoOfWeek.class);

	@Override
	public void pushData() {
		Map<String, Object> info = getInfo();
		@SuppressWarnings("unchecked")
		Map<String, Object> var = (Map<String, Object>) info.get("var");
		// Nothing is pushed when the summed task count is zero, so a week without compare or copy
		// runs sends no event.
		if (D.l(var.get("tasknum")) == 0) {
			return;
		}
		DataPushUtil.pushData(Collections.singletonList(info));
	}

	private Map<String, Object> getInfo() {
		List<Object> values = new ArrayList<Object>(2);
		// Both queries share these bounds: a start time at or after getMidNightTime(7) and before
		// getMidNightTime(0).
		values.add(DataPushUtil.getMidNightTime(7));
		values.add(DataPushUtil.getMidNightTime(0));

		List<Integer> types = new ArrayList<Integer>(2);
		types.add(java.sql.Types.TIMESTAMP);
		types.add(java.sql.Types.TIMESTAMP);

		String sql = "SELECT COUNT(*) AS TASKNUM ,SUM(FTABLE_COUNT) AS FTABLE_COUNT ," + "\n       SUM(FBYTES_COUNT) AS FBYTES_COUNT,SUM(FELAPSED_TIME) AS TOTAL_TIME " + "\nFROM  T_DBC_DATABASE_COMP where fstart_time>=? and fstart_time <?";

		Map<String, Object> compInfo = getInfo(sql, values, types);
		sql = "SELECT COUNT(*) AS TASKNUM ,SUM(FTABLE_COUNT) AS FTABLE_COUNT ," + "\n       SUM(FBYTES_COUNT) AS FBYTES_COUNT,SUM(FELAPSED_TIME) AS TOTAL_TIME " + "\nFROM  T_DBC_DATABASE_COPY where fstart_time>=? and fstart_time <?";
		Map<String, Object> copyInfo = getInfo(sql, values, types);

		return sumOfInfo(compInfo, copyInfo);
	}

	private Map<String, Object> sumOfInfo(Map<String, Object> compInfo, Map<String, Object> copyInfo) {
		Map<String, Object> info = new HashMap<String, Object>(4);
		// Keys come from copyInfo only, and each one adds the matching compInfo value. For
		// example, TASKNUM 3 from compare and 2 from copy gives 5. If the copy query failed and
		// returned an empty map, the result has no columns.
		for (Map.Entry<String, Object> entry : copyInfo.entrySet()) {
			info.put(entry.getKey(), D.l(entry.getValue()) + D.l(compInfo.get(entry.getKey())));
		}
		Map<String, Object> map = new HashMap<String, Object>(4);
		setHeadInfo(map);
		map.put("var", info);
		map.put("event_name", "t_isc_dbcweek_info");
		return map;
	}

	private Map<String, Object> getInfo(String sql, List<Object> values, List<Integer> types) {
		Connection cn = getConnection();
		try {
			// A failed query is logged and yields an empty map, so the other table's figures can
			// still be summed.
			DataRow dataRow = DbUtil.executeRow(cn, sql, values, types);
			if (dataRow != null) {
				return dataRow.toMap();
			}
		} catch (Exception e) {
			logger.warn("PushDbcInfoOfWeek:组装数据库复制报表信息失败：" + StringUtil.getCascadeMessage(e), e);
		} finally {
			DbUtil.close(cn);
		}
		return Collections.emptyMap();
	}
}
