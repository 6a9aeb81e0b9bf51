/*
 * Tests WeekDataPushTask's weekly events: summed database copy and compare figures, data stream
 * triggers with their mutex and connectors resolved, and the ten slowest scripts by weekly
 * average. Each test seeds the tables, runs the task once and reads the resulting var maps.
 */
package kd.isc.iscb.platform.core.task.week;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.platform.core.task.PushTestSupport;
import kd.isc.iscb.util.dt.D;

class WeekPushTest extends PushTestSupport {

	private static final String TASK = WeekDataPushTask.class.getName();

	@Test
	void pushesCopyAndCompareTotalsOfTheLastSevenDays() throws Exception {
		// Only the copy row from two days ago and the compare row from seven days ago fall in the
		// window, since the rows from eight days ago and from today are left out: 2 rows, 2+3=5,
		// 100+200=300 and 50+60=110.
		sql("INSERT INTO t_dbc_database_copy VALUES (2, 100, 50, DATEADD('DAY', -2, CURRENT_DATE)), (1, 10, 5, DATEADD('DAY', -8, CURRENT_DATE))",
				"INSERT INTO t_dbc_database_comp VALUES (3, 200, 60, DATEADD('DAY', -7, CURRENT_DATE)), (4, 40, 4, CURRENT_DATE)");
		run(TASK);

		Map<String, Object> var = one("t_isc_dbcweek_info");
		assertEquals(2, var.get("tasknum"));
		assertEquals(5, var.get("ftable_count"));
		assertEquals(300, var.get("fbytes_count"));
		assertEquals(110, var.get("total_time"));
	}

	@Test
	void pushesDataStreamTriggersWithTheirConnectorsJoined() throws Exception {
		// Trigger 901 has two connector rows and mutex 911; trigger 902 has no mutex and one
		// connector, and is still expected to be pushed.
		sql("INSERT INTO t_isc_job_mutex VALUES (911, 'MUTEX1')",
				"INSERT INTO t_iscx_datax_trigger (fid, fnumber, fname, fmax_threads, fjob_mutex, ffailed_notice, fsuccess_notice, fevent_type) "
						+ "VALUES (901, 'DX1', '数据流一', 4, 911, '1', '0', 'cdc'), (902, 'DX2', '数据流二', 2, NULL, '0', '1', NULL)",
				"INSERT INTO t_iscx_datax_connector VALUES (901, 'connA'), (902, 'connC'), (901, 'connB')");
		run(TASK);

		List<Map<String, Object>> vars = vars("t_iscx_trigger_params_w");
		assertEquals(2, vars.size());
		Map<String, Object> dx1 = vars.get(0);
		assertEquals(901, dx1.get("fid"));
		assertEquals("数据流一", dx1.get("ftrigger_name"));
		assertEquals("DX1", dx1.get("ftrigger_number"));
		List<String> connectors = new ArrayList<>(Arrays.asList(((String) dx1.get("fconnector_name")).split(",")));
		// The joined connector names may come in any order, so they are sorted before comparing.
		connectors.sort(null);
		assertEquals(Arrays.asList("connA", "connB"), connectors);
		assertEquals("MUTEX1", dx1.get("fjob_mutex"));
		assertEquals("cdc", dx1.get("fevent_model"));
		assertEquals(4, dx1.get("fmax_threads"));
		// The stored '1' and '0' are expected as "yes" and "no".
		assertEquals("yes", dx1.get("ffailed_notice"));
		assertEquals("no", dx1.get("fsuccess_notice"));
		assertEquals("connC", vars.get(1).get("fconnector_name"));
		assertEquals("no", vars.get(1).get("ffailed_notice"));
		assertEquals("yes", vars.get(1).get("fsuccess_notice"));
	}

	@Test
	void pushesTheTenSlowestScriptsOfTheWeekAboveOneSecond() throws Exception {
		// S1 to S12 take 1000 to 2100 ms in steps of 100, one day ago.
		sql("INSERT INTO t_isc_res_consume_stat SELECT 'script', 'S' || X, 'r' || X, 900 + X * 100, DATEADD('DAY', -1, CURRENT_DATE) "
						+ "FROM SYSTEM_RANGE(1, 12)",
				"INSERT INTO t_isc_res_consume_stat VALUES ('script', 'S12', 'r12', 2300, DATEADD('DAY', -2, CURRENT_DATE)), "
						+ "('script', 'S12', 'r12', 0, DATEADD('DAY', -2, CURRENT_DATE)), ('script', 'OLD', 'old', 9000, DATEADD('DAY', -8, CURRENT_DATE))");
		run(TASK);

		List<Map<String, Object>> vars = vars("t_isc_res_consume_stat");
		assertEquals(10, vars.size());
		// S12 leads only if its 0 row is left out: (2100+2300)/2 = 2200, above S11 at 2000, while
		// counting the 0 row would give about 1467.
		assertEquals("S12", vars.get(0).get("fres_number"));
		assertEquals(2200, D.l(vars.get(0).get("week_avg_consume_time")));
		assertEquals("script", vars.get(0).get("fres_type"));
		assertEquals("r12", vars.get(0).get("fremark"));
		// After S12, the scripts from S11 (2000) down to S3 (1200) make ten, which leaves out S2
		// and S1.
		assertEquals("S3", vars.get(9).get("fres_number"));
	}
}
