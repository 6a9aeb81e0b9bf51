/*
 * Stand-in for the host platform's scheduler, and the start: sets the request context (system
 * properties iscb.tenant.id, iscb.tenant.name, iscb.account.id, iscb.account.name) and calls execute
 * of each task class named on the command line, in that order.
 */
package stub;

import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.tenant.TenantInfo;

public class TaskRunner {

    public static void main(String[] args) throws Exception {
        TenantInfo tenant = new TenantInfo(System.getProperty("iscb.tenant.id", "tenant01"),
                System.getProperty("iscb.tenant.name", "本地租户"));
        RequestContext context = new RequestContext(tenant, System.getProperty("iscb.account.id", "account01"),
                System.getProperty("iscb.account.name", "本地账套"));
        RequestContext.set(context);
        for (String taskClass : args) {
            AbstractTask task = (AbstractTask) Class.forName(taskClass).getDeclaredConstructor().newInstance();
            task.execute(context, new HashMap<>());
        }
    }
}
