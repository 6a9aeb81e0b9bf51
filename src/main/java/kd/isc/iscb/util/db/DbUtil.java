/*
 * executeQuery prepares and binds the statement and returns a RowReader that owns the statement
 * and result set. executeRow, executeList and executeCount build on it and close that reader in
 * finally. The caller owns the connection: no query method closes it. The close helpers swallow
 * failures unless close(cn, false) is used.
 */
package kd.isc.iscb.util.db;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.io.ObjectReader;

/**
 * JDBC helpers: values are bound with the given java.sql.Types; rows come back as DataRow.
 */
public class DbUtil {

    /**
     * Streams the rows of the query. Closing the reader closes its result set and statement, not
     * the connection.
     */
    public static ObjectReader<DataRow> executeQuery(Connection cn, String sql, List<?> values, List<Integer> types) {
        PreparedStatement ps = null;
        try {
            ps = cn.prepareStatement(sql);
            // Values and types are paired by index, so types needs at least as many entries as
            // values; JDBC parameters are 1-based, hence i + 1.
            for (int i = 0; i < values.size(); i++) {
                if (values.get(i) == null) {
                    // A null value goes through setNull with its declared SQL type.
                    ps.setNull(i + 1, types.get(i));
                } else {
                    ps.setObject(i + 1, values.get(i), types.get(i));
                }
            }
            // From here the RowReader owns both ps and the result set; closing it releases them.
            return new RowReader(ps, ps.executeQuery());
        } catch (SQLException e) {
            // No reader exists yet to close the statement, so it is closed here before rethrowing;
            // the connection stays open.
            closeQuietly(ps);
            throw new IllegalStateException("执行SQL失败：" + sql, e);
        }
    }

    /**
     * @return the first row, null when there is none
     */
    public static DataRow executeRow(Connection cn, String sql, List<?> values, List<Integer> types) {
        ObjectReader<DataRow> reader = executeQuery(cn, sql, values, types);
        try {
            // Only the first row is read; closing the reader discards any further rows.
            return reader.read();
        } finally {
            close(reader);
        }
    }

    public static List<DataRow> executeList(Connection cn, String sql, List<?> values, List<Integer> types) {
        ObjectReader<DataRow> reader = executeQuery(cn, sql, values, types);
        try {
            List<DataRow> list = new ArrayList<>();
            // read() returns null after the last row, which ends the loop; an empty result gives
            // an empty list, never null.
            for (DataRow row = reader.read(); row != null; row = reader.read()) {
                list.add(row);
            }
            return list;
        } finally {
            close(reader);
        }
    }

    /**
     * @return the first column of the count query's row
     */
    public static Object executeCount(Connection cn, String sql, List<?> values, List<Integer> types) {
        DataRow row = executeRow(cn, sql, values, types);
        // Rows keep column order, so the first value is the first selected column; no row gives
        // null.
        return row == null ? null : row.toMap().values().iterator().next();
    }

    public static Object executeScalar(Connection cn, String sql) {
        return executeCount(cn, sql, Collections.emptyList(), Collections.emptyList());
    }

    public static void close(ObjectReader<?> reader) {
        closeQuietly(reader);
    }

    public static void close(Connection cn) {
        close(cn, true);
    }

    /**
     * @param quiet true to ignore a failure to close, false to throw it
     */
    public static void close(Connection cn, boolean quiet) {
        // A null connection is ignored.
        if (cn == null) {
            return;
        }
        try {
            cn.close();
        } catch (SQLException e) {
            if (!quiet) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static void close(InputStream in) {
        closeQuietly(in);
    }

    /**
     * Any exception from close is swallowed, runtime ones included.
     */
    private static void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // 关闭失败不影响业务
            }
        }
    }

    private static class RowReader implements ObjectReader<DataRow> {
        private final PreparedStatement ps;
        private final ResultSet rs;

        RowReader(PreparedStatement ps, ResultSet rs) {
            this.ps = ps;
            this.rs = rs;
        }

        @Override
        public DataRow read() {
            try {
                if (!rs.next()) {
                    return null;
                }
                ResultSetMetaData meta = rs.getMetaData();
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    // Keys are lower-cased labels, so an alias such as "AS ftype" is read with
                    // get("ftype"); if two columns share a label, the later one overwrites the
                    // earlier.
                    values.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                return new DataRow(values);
            } catch (SQLException e) {
                throw new IllegalStateException("读取查询结果失败", e);
            }
        }

        @Override
        public void close() {
            // The result set is closed before its statement.
            closeQuietly(rs);
            closeQuietly(ps);
        }
    }
}
