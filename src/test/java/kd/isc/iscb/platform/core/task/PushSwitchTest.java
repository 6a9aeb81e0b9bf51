/*
 * Checks that, with the ISC_JOIN_DATA_IMPROVEMENT property set to FALSE, a run of all four push
 * tasks delivers no event to the receiver and writes no runtime push log row, even though each
 * task has data it could push.
 */
package kd.isc.iscb.platform.core.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.platform.core.task.week.WeekDataPushTask;

class PushSwitchTest extends PushTestSupport {

    @Test
    void switchedOffTenantPushesNothingFromAnyTask() throws Exception {
        // Seeds a runtime stat row, an enable_trace parameter and a database copy row from two
        // days ago, so an empty result can only come from the switch.
        sql("INSERT INTO t_iscb_runtime_stat (fapi_total_count, fcreated_time) VALUES (10, TIMESTAMP '2026-11-01 10:00:00')",
                "INSERT INTO t_iscb_app_param VALUES ('enable_trace', 'true')",
                "INSERT INTO t_dbc_database_copy VALUES (2, 100, 50, DATEADD('DAY', -2, CURRENT_DATE))");
        // freshDatabase clears this property before the next test, so the setting stays within
        // this test.
        System.setProperty("ISC_JOIN_DATA_IMPROVEMENT", "FALSE");
        run(DataPushTimerTask.class.getName(), IscPushDataOfDayTimerTask.class.getName(),
                LicenseDataPushTimerTask.class.getName(), WeekDataPushTask.class.getName());

        // The events file was emptied before the test, so a size of zero means the receiver
        // recorded nothing at all.
        assertEquals(0, Files.size(events));
        assertTrue(query("SELECT fid FROM t_isc_runtime_push_log").isEmpty());
    }
}
