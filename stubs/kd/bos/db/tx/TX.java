/*
 * Stand-in for the host platform's database routes: every route is one H2 database, at the JDBC
 * URL of the system property iscb.db.url (default: the file database ./iscb-db). The app's schema
 * (iscb/schema.sql) and the host's own sch_job table are applied on the first connection.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TX {

    private static final Set<String> PREPARED = ConcurrentHashMap.newKeySet();

    public static Connection getConnection(String route, boolean newTransaction) {
        String url = System.getProperty("iscb.db.url", "jdbc:h2:./iscb-db");
        try {
            Connection cn = DriverManager.getConnection(url, "sa", "");
            if (PREPARED.add(url)) {
                try (Statement st = cn.createStatement()) {
                    st.execute("RUNSCRIPT FROM 'classpath:/iscb/schema.sql'");
                    st.execute("CREATE TABLE IF NOT EXISTS t_sch_job (fid varchar(50) PRIMARY KEY, fparams varchar(4000))");
                }
            }
            return cn;
        } catch (SQLException e) {
            throw new IllegalStateException("连接数据库失败：" + url, e);
        }
    }

    public static Connection __getConnection(String route, boolean newTransaction) {
        return getConnection(route, newTransaction);
    }
}
