package kd.isc.iscb.util.db;

import java.util.Map;

/**
 * One row of a query, keyed by the lower-case column labels.
 */
public class DataRow {

    private final Map<String, Object> values;

    public DataRow(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public Object getValue(String name) {
        return get(name);
    }

    public Map<String, Object> toMap() {
        return values;
    }
}
