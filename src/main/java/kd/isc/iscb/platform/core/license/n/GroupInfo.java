/*
 * Collects one licence category's connections, keyed by connection id.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.LinkedHashMap;
import java.util.Map;

public class GroupInfo {

    private final GroupCategory category;
    /**
     * Iteration follows the order connections were added; a repeated id overwrites the value but
     * keeps its first position.
     */
    private final Map<Object, ConnectionInfo> connections = new LinkedHashMap<>();

    public GroupInfo(GroupCategory category) {
        this.category = category;
    }

    public GroupCategory getCategory() {
        return category;
    }

    /**
     * @return the group's connections by id
     */
    public Map<Object, ConnectionInfo> getConnections() {
        return connections;
    }
}
