/*
 * Stand-in for the host platform's ORM: an entity is the table that the app's metadata
 * (iscb/entities.properties) names for it, a field is the column f + field name, the key is fid.
 * The host's own schedule-job entity sch_job is the table t_sch_job.
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private static final Properties TABLES = new Properties();

    static {
        try (InputStream in = BusinessDataServiceHelper.class.getResourceAsStream("/iscb/entities.properties")) {
            TABLES.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        TABLES.setProperty("sch_job", "t_sch_job");
    }

    public static String getTable(String entityName) {
        String table = TABLES.getProperty(entityName);
        if (table == null) {
            throw new IllegalArgumentException("未知实体：" + entityName);
        }
        return table;
    }

    /**
     * @return " WHERE fa = ? AND ..." for the filters, their values added to values
     */
    public static String getWhere(QFilter[] filters, List<Object> values) {
        StringBuilder where = new StringBuilder();
        for (int i = 0; filters != null && i < filters.length; i++) {
            where.append(i == 0 ? " WHERE " : " AND ").append('f').append(filters[i].getProperty())
                    .append(' ').append(filters[i].getCp()).append(" ?");
            values.add(filters[i].getValue());
        }
        return where.toString();
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    /**
     * @param selectFields fields separated by commas
     * @return the first row that the filters match, null when none
     */
    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        String[] fields = selectFields.split(",");
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < fields.length; i++) {
            sql.append(i == 0 ? "f" : ",f").append(fields[i].trim());
        }
        List<Object> values = new ArrayList<>();
        sql.append(" FROM ").append(getTable(entityName)).append(getWhere(filters, values));
        try (Connection cn = TX.getConnection("ISCB", false); PreparedStatement ps = cn.prepareStatement(sql.toString())) {
            for (int i = 0; i < values.size(); i++) {
                ps.setObject(i + 1, values.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                DynamicObject obj = new DynamicObject(entityName);
                for (int i = 0; i < fields.length; i++) {
                    obj.set(fields[i].trim(), rs.getObject(i + 1));
                }
                return obj;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
