/*
 * Stand-in for the host platform's operation service: "save" inserts each object as a new row of
 * its entity's table with a new fid.
 */
package kd.bos.servicehelper.operation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

    /**
     * In this stub only "save" works and the option is ignored, so any other operation gives a
     * failed result; the host platform's operation service runs further operations and takes its
     * options into account.
     */
    public static OperationResult executeOperate(String operation, String entityName, DynamicObject[] objs,
            OperateOption option) {
        if (!"save".equals(operation)) {
            return new OperationResult(false, "不支持的操作：" + operation);
        }
        String table = BusinessDataServiceHelper.getTable(entityName);
        try (Connection cn = TX.getConnection("ISCB", false)) {
            for (DynamicObject obj : objs) {
                insert(cn, table, obj.getValues());
            }
            return new OperationResult(true, null);
        } catch (SQLException e) {
            return new OperationResult(false, e.getMessage());
        }
    }

    private static void insert(Connection cn, String table, Map<String, Object> fields) throws SQLException {
        long id;
        try (PreparedStatement ps = cn.prepareStatement("SELECT COALESCE(MAX(fid), 0) + 1 FROM " + table);
                ResultSet rs = ps.executeQuery()) {
            rs.next();
            id = rs.getLong(1);
        }
        StringBuilder columns = new StringBuilder("fid");
        StringBuilder marks = new StringBuilder("?");
        List<Object> values = new ArrayList<>();
        values.add(id);
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            columns.append(",f").append(field.getKey());
            marks.append(",?");
            values.add(field.getValue());
        }
        try (PreparedStatement ps = cn.prepareStatement("INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")")) {
            for (int i = 0; i < values.size(); i++) {
                ps.setObject(i + 1, values.get(i));
            }
            ps.executeUpdate();
        }
    }
}
