/*
 * Reads every name/value row of t_iscb_app_param over a connection taken from TX for the "ISCB"
 * route. It copies the rows into a new map and closes the connection in a finally block, so the
 * connection is closed even when the query throws.
 */
package kd.isc.iscb.platform.core.app;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;

public class AppParameterServiceHelper {

    /**
     * @return the app's parameters, name to value, from t_iscb_app_param on the ISCB route
     */
    public static Map<String, Object> getAllParametersFromCache() {
        Connection cn = TX.getConnection("ISCB", false);
        try {
            List<DataRow> rows = DbUtil.executeList(cn, "SELECT fname,fvalue FROM t_iscb_app_param",
                    Collections.emptyList(), Collections.emptyList());
            Map<String, Object> params = new HashMap<>(rows.size());
            for (DataRow row : rows) {
                // A name found in more than one row keeps the value of the last row read; values
                // stay as the driver returned them.
                params.put((String) row.get("fname"), row.get("fvalue"));
            }
            return params;
        } finally {
            DbUtil.close(cn);
        }
    }
}
