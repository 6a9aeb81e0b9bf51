package kd.isc.iscb.platform.core.util;

public class ContextUtil {

    /**
     * @return the tenant's property of that name (a system property), null when unset
     */
    public static String getTenantProperty(String name) {
        return System.getProperty(name);
    }
}
