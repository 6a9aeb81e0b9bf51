/*
 * Tests DataPushTimerTask, which pushes t_iscb_runtime_stat rows as t_isc_runtime events and
 * records each pushed batch in t_isc_runtime_push_log. The tests check the top-level fields each
 * event carries, the log row's count and time span, and that a later run resumes after the last
 * logged batch. They also check that a failed log lookup throws instead of pushing again, that
 * rows go out in batches of 4000, and that a batch the receiver refuses leaves no log row and is
 * pushed on the next run.
 */
package kd.isc.iscb.platform.core.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;
import stub.PushReceiver;

class RuntimePushTest extends PushTestSupport {

    private static final String TASK = DataPushTimerTask.class.getName();
    /**
     * Ordered by start time, so that with several batches the first log row is the first batch.
     */
    private static final String LOG = "SELECT fcount,fstart_time,fend_time,fstate FROM t_isc_runtime_push_log ORDER BY fstart_time";

    /**
     * createdTime goes into a TIMESTAMP literal, so it must have the form yyyy-MM-dd HH:mm:ss.
     */
    private static void insertRuntime(int apiTotal, String createdTime) throws Exception {
        sql("INSERT INTO t_iscb_runtime_stat (fapi_total_count, fcreated_time) VALUES (" + apiTotal + ", TIMESTAMP '" + createdTime + "')");
    }

    @Test
    void pushesRuntimeRowsWithHeadFieldsAndLogsTheBatch() throws Exception {
        sql("INSERT INTO t_iscb_runtime_stat (fapi_total_count, fapi_failed_count, fserver, fperiod_day, fcreated_time, fdf_stream_count) VALUES "
                + "(10, 1, 'srv-a', 20261101, TIMESTAMP '2026-11-01 10:00:00', 3), (20, 2, 'srv-b', 20261102, TIMESTAMP '2026-11-02 10:00:00', NULL)");
        run(TASK);

        List<Map<String, Object>> events = received("t_isc_runtime");
        assertEquals(2, events.size());
        Map<String, Object> head = events.get(0);
        assertEquals("tenant01", head.get("tenant_id"));
        assertEquals("本地租户", head.get("tenant_name"));
        assertEquals("account01", head.get("account_id"));
        assertEquals("本地账套", head.get("account_name"));
        assertEquals("test", head.get("envtype"));
        assertEquals("INS-1", head.get("instance_number"));
        // At the top level, period_day is yesterday as a yyyyMMdd string, while the var keeps the
        // row's own integer, 20261101.
        assertEquals(LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE), head.get("period_day"));
        List<Map<String, Object>> vars = vars("t_isc_runtime");
        assertEquals(10, vars.get(0).get("api_total_count"));
        assertEquals(1, vars.get(0).get("api_failed_count"));
        assertEquals("srv-a", vars.get(0).get("server"));
        assertEquals(20261101, vars.get(0).get("period_day"));
        // created_time is expected as epoch milliseconds; D.l reads the value as a long, whatever
        // number type the JSON parser produced.
        assertEquals(Timestamp.valueOf("2026-11-01 10:00:00").getTime(), D.l(vars.get(0).get("created_time")));
        assertEquals(3, vars.get(0).get("fdf_stream_count"));
        assertEquals(0, vars.get(1).get("fdf_stream_count"));
        assertEquals(20, vars.get(1).get("api_total_count"));

        List<DataRow> log = query(LOG);
        assertEquals(1, log.size());
        assertEquals(2, log.get(0).get("fcount"));
        // One log row spans the batch: fstart_time is the earliest fcreated_time and fend_time the
        // latest of the two rows.
        assertEquals(Timestamp.valueOf("2026-11-01 10:00:00"), log.get(0).get("fstart_time"));
        assertEquals(Timestamp.valueOf("2026-11-02 10:00:00"), log.get(0).get("fend_time"));
        assertEquals("1", log.get(0).get("fstate"));
    }

    @Test
    void secondRunPushesOnlyRowsAfterTheLastLoggedBatchEvenAfterAMonthWithNoRows() throws Exception {
        insertRuntime(10, "2026-11-01 10:00:00");
        run(TASK);
        // This row is about two months after the first one, so the test expects the task to resume
        // from the logged end time and not from a fixed window such as the current month.
        insertRuntime(30, "2027-01-03 10:00:00");
        clearEvents();
        run(TASK);

        List<Map<String, Object>> vars = vars("t_isc_runtime");
        assertEquals(1, vars.size());
        assertEquals(30, vars.get(0).get("api_total_count"));
        // One log row from each run.
        assertEquals(2, query(LOG).size());
    }

    @Test
    void aFailedLogLookupStopsTheRunInsteadOfPushingFromTheStartAgain() throws Exception {
        insertRuntime(10, "2026-11-01 10:00:00");
        run(TASK);
        clearEvents();
        // Renaming the column makes the lookup of the last logged batch fail, and the run must
        // throw with nothing pushed rather than treat the log as empty.
        sql("ALTER TABLE t_isc_runtime_push_log ALTER COLUMN fcreate_time RENAME TO fcreate_time_away");
        assertThrows(RuntimeException.class, () -> run(TASK));
        assertTrue(received("t_isc_runtime").isEmpty());
    }

    @Test
    void pushesInBatchesOf4000WithALogRowPerBatch() throws Exception {
        // Inserts 4001 rows one second apart, from 00:00:01 to 01:06:41, with fapi_total_count 1
        // to 4001.
        sql("INSERT INTO t_iscb_runtime_stat (fapi_total_count, fcreated_time) "
                + "SELECT X, DATEADD('SECOND', X, TIMESTAMP '2026-11-01 00:00:00') FROM SYSTEM_RANGE(1, 4001)");
        run(TASK);

        assertEquals(4001, received("t_isc_runtime").size());
        List<DataRow> log = query(LOG);
        assertEquals(2, log.size());
        assertEquals(4000, log.get(0).get("fcount"));
        assertEquals(1, log.get(1).get("fcount"));
        // The 4000th row is 4000 seconds after midnight: 4000 s = 1 h 6 min 40 s, so the first
        // batch ends at 01:06:40.
        assertEquals(Timestamp.valueOf("2026-11-01 01:06:40"), log.get(0).get("fend_time"));
    }

    @Test
    void aBatchTheEndpointRefusesLeavesNoLogRow() throws Exception {
        insertRuntime(10, "2026-11-01 10:00:00");
        // With the receiver stopped the push fails, yet run is expected to return normally, since
        // there is no assertThrows here; the finally block restarts the receiver even if run
        // throws.
        receiver.stop(0);
        try {
            run(TASK);
        } finally {
            receiver = PushReceiver.start(events);
        }
        assertTrue(query(LOG).isEmpty());

        // With no log row written, the same row counts as unpushed and is delivered on this run.
        run(TASK);
        assertEquals(1, received("t_isc_runtime").size());
        assertEquals(1, query(LOG).size());
    }
}
