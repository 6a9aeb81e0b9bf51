/*
 * Finds resources whose average consume time over the recent week is high and pushes up to ten of
 * them as report events. getReader averages favg_consume_time per resource since
 * getMidNightTime(7), slowest first. pushInfo keeps rows above 1000, and getInfo wraps each one in
 * an event map with header fields.
 */
package kd.isc.iscb.platform.core.task.week;

import java.sql.Connection;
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
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 周脚本资源耗时情况
 */
public class PushScriptConsumeTime extends AbstractDataPush {

	private static final Log logger = LogFactory.getLog(PushScriptConsumeTime.class);

	@Override
	public void pushData() {
		pushInfo();
	}

	private void pushInfo() {
		List<Object> dataList = new ArrayList<Object>(300);
		Connection cn = getConnection();
		ObjectReader<DataRow> reader = null;
		try {
			reader = getReader(cn);
			int i = 0;
			// Rows arrive in descending order of average, so the first ten qualifying rows are the
			// ten slowest. i counts only the rows that pass the threshold.
			for (DataRow row = reader.read(); row != null; row = reader.read()) {
				if (D.l(row.get("week_avg_consume_time")) > 1000) {
					i++;
					Map<String, Object> info = getInfo(row);
					dataList.add(info);

					if (i >= 10) {
						break;
					}
				}
			}
			int dataSize = dataList.size();

			// The push is inside the try, so any exception while reading means nothing is sent for
			// this run.
			if (dataSize > 0) {
				DataPushUtil.pushData(dataList);
			}
		} catch (Exception e) {
			logger.warn("PushScriptConsumeTime:组装脚本耗时信息失败：" + StringUtil.getCascadeMessage(e), e);
		} finally {
			DbUtil.close(reader);
			DbUtil.close(cn);
		}
	}

	private Map<String, Object> getInfo(DataRow row) {
		Map<String, Object> info = new HashMap<String, Object>(8);
		setHeadInfo(info);
		info.put("event_name", "t_isc_res_consume_stat");
		Map<String, Object> map = new HashMap<String, Object>(8);
		map.put("fres_type", row.get("fres_type"));
		map.put("fres_number", row.get("fres_number"));
		map.put("fremark", row.get("fremark"));
		map.put("week_avg_consume_time", row.get("week_avg_consume_time"));
		info.put("var", map);
		return info;
	}

	private ObjectReader<DataRow> getReader(Connection cn) {
		List<Object> values = new ArrayList<Object>(1);
		List<Integer> types = new ArrayList<Integer>(1);
		values.add(DataPushUtil.getMidNightTime(7));
		types.add(java.sql.Types.TIMESTAMP);

		// Only positive consume times after the start bound count. The sum divided by the count
		// gives each group's mean, e.g. samples 800 and 1400 give 1100.
		String querySql = " select fres_type,fres_number,fremark,sum(favg_consume_time)/count(favg_consume_time) as week_avg_consume_time from t_isc_res_consume_stat " + "                 " +
		" where frecord_time > ? and favg_consume_time > 0 group by fres_number,fres_type,fremark ORDER BY week_avg_consume_time desc  ";
		return DbUtil.executeQuery(cn, querySql, values, types);
	}
}
