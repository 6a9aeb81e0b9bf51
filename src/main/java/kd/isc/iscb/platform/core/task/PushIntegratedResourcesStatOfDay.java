/*
 * Gathers statistics rows from every ResourcesClassify constant over one shared connection and
 * pushes them together in one call if there are any. The connection is closed in finally. With no
 * catch, an exception from any statistic propagates and nothing is pushed.
 */
package kd.isc.iscb.platform.core.task;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DbUtil;

public class PushIntegratedResourcesStatOfDay extends AbstractDataPush {

    @Override
    public void pushData() {

        Connection cn = TX.getConnection("ISCB", false);
        try {
            List<Object> list = new ArrayList<>();
            for (ResourcesClassify resource : ResourcesClassify.values()) {
                List<Map<String, Object>> statistics = resource.statisticalInfo(cn);
                list.addAll(statistics);
            }
            if (list.size() > 0) {
                DataPushUtil.pushData(list);
            }
        } finally {
            DbUtil.close(cn);
        }
    }
}
