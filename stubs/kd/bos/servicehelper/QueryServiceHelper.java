/*
 * Stand-in for the host platform's query service: the fid values of an entity's table.
 */
package kd.bos.servicehelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /**
     * @param orderBy  a field to order by, null for fid
     * @param topCount how many at the most, -1 for all
     */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int topCount) {
        List<Object> values = new ArrayList<>();
        String sql = "SELECT fid FROM " + BusinessDataServiceHelper.getTable(entityName)
                + BusinessDataServiceHelper.getWhere(filters, values) + " ORDER BY " + (orderBy == null ? "fid" : "f" + orderBy);
        try (Connection cn = TX.getConnection("ISCB", false); PreparedStatement ps = cn.prepareStatement(sql)) {
            for (int i = 0; i < values.size(); i++) {
                ps.setObject(i + 1, values.get(i));
            }
            List<Object> ids = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next() && (topCount < 0 || ids.size() < topCount)) {
                    ids.add(rs.getObject(1));
                }
            }
            return ids;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
