/*
 * Builds weekly report records for data-stream trigger schemes and pushes them in batches. One
 * ordered query joins triggers with their job mutex and connector rows. The walk over the result
 * turns each trigger into one event map and folds its further connector rows into that map.
 * Finished records are flushed every 500 entries and once more at the end, after the reader and
 * connection are closed.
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
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 数据流启动方案规则
 */
public class PushDataStreamTriggerParams extends AbstractDataPush {

	private static final Log logger = LogFactory.getLog(PushDataStreamTriggerParams.class);

	@Override
	public void pushData() {
		pushDataStreamTriggerInfo();
	}

	/**
	 * The first row seeds the pending record. An empty result returns before anything is pushed,
	 * and the finally block still closes the resources.
	 */
	private void pushDataStreamTriggerInfo() {
		ObjectReader<DataRow> reader = null;
		List<Object> dataList = new ArrayList<Object>(500);

		Connection cn = getConnection();
		try {
			reader = getReader(cn);
			DataRow tempRow = reader.read();
			if (tempRow == null) {
				return;
			}
			Map<String, Object> temp = getDataStreamTriggerInfo(tempRow);
			DataRow dataRow = reader.read();
			// 同一启动方案的多条连接器记录合并为一条，连接器名称以逗号拼接
			while (dataRow != null) {
				Map<String, Object> var = (Map<String, Object>) temp.get("var");
				// Merging relies on the query's order by A.fid: rows of one trigger arrive
				// together, so a change of fid closes the pending record. Example: rows (1,a),
				// (1,b), (2,c) yield fid 1 with connector name "a,b" and fid 2 with "c".
				if (var.get("fid").equals(dataRow.get("fid"))) {
					var.put("fconnector_name", var.get("fconnector_name") + "," + dataRow.get("fconnector_name"));
					temp.put("var", var);
				} else {
					dataList.add(temp);
					temp = getDataStreamTriggerInfo(dataRow);

					// The size check runs only when a record is completed, so the list never holds
					// more than 500 records between flushes.
					if (dataList.size() >= 500) {
						DataPushUtil.pushData(dataList);
						dataList.clear();
					}
				}
				dataRow = reader.read();
			}
			// No later fid change closes the last pending record inside the loop, so it is added
			// here.
			dataList.add(temp);
		} catch (Exception e) {
			logger.warn("DataStreamTriggerParams:组装数据流启动方案报表信息失败：" + StringUtil.getCascadeMessage(e), e);
		} finally {
			DbUtil.close(reader);
			DbUtil.close(cn);
		}
		// This runs after the finally block, so records assembled before an exception are still
		// pushed.
		if (!dataList.isEmpty()) {
			DataPushUtil.pushData(dataList);
		}
	}

	private ObjectReader<DataRow> getReader(Connection cn) {
		String querySql = "select A.fid,A.fnumber,A.fname,A.fmax_threads,A.fwork_area_size, A.flog_level,A.fcheckpoint ," + "           " +
		" A.fmax_retry_times,A.fretry_interval,A.ffailed_notice,A.fsuccess_notice,B.fnumber as fjob_mutex " +
		",A.fevent_type,C.fconnector_name               " +
				" from t_iscx_datax_trigger  A left join t_isc_job_mutex B on A.fjob_mutex=B.fid  " +
		"left join t_iscx_datax_connector C  on A.fid=C.fid order by A.fid ";
		return DbUtil.executeQuery(cn, querySql, Collections.<Object>emptyList(), Collections.<Integer>emptyList());
	}

	private Map<String, Object> getDataStreamTriggerInfo(DataRow dataRow) {
		Map<String, Object> info = new HashMap<String, Object>(12);
		info.put("event_name", "t_iscx_trigger_params_w");
		setHeadInfo(info);

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("fid", dataRow.get("fid"));
		map.put("ftrigger_name", dataRow.get("fname"));
		map.put("ftrigger_number", dataRow.get("fnumber"));
		map.put("fevent_model", dataRow.get("fevent_type"));
		map.put("fmax_threads", dataRow.get("fmax_threads"));
		map.put("fconnector_name", dataRow.get("fconnector_name"));
		map.put("fwork_area_size", dataRow.get("fwork_area_size"));
		map.put("flog_level", dataRow.get("flog_level"));
		map.put("fcheckpoint", dataRow.get("fcheckpoint"));
		map.put("fmax_retry_times", dataRow.get("fmax_retry_times"));
		map.put("fretry_interval", dataRow.get("fretry_interval"));
		map.put("fjob_mutex", dataRow.get("fjob_mutex"));
		// Each notice flag becomes "no" when D.l of the column gives zero and "yes" otherwise.
		map.put("ffailed_notice", D.l(dataRow.get("ffailed_notice")) == 0 ? "no" : "yes");
		map.put("fsuccess_notice", D.l(dataRow.get("fsuccess_notice")) == 0 ? "no" : "yes");

		info.put("var", map);
		return info;
	}
}
