/*
 * Gives each push test a shared HTTP receiver and a database of its own. Before any test of a
 * class, startReceiver starts PushReceiver, which records what it receives in a temporary file,
 * one JSON event per line. Before each test, freshDatabase points iscb.db.url at a new in-memory
 * H2 database and empties that file. A test seeds tables with sql, runs tasks by class name
 * through TaskRunner.main, then reads the outcome with query, or with received, vars and one,
 * which parse the recorded lines and filter them by event_name.
 */
package kd.isc.iscb.platform.core.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import com.sun.net.httpserver.HttpServer;

import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.misc.Json;
import stub.PushReceiver;
import stub.TaskRunner;

/**
 * Runs tasks through the start on a fresh H2 database per test and reads what the receiver got.
 */
public abstract class PushTestSupport {

    static {
        // Set once, before any test runs; RuntimePushTest expects envtype "test" and
        // instance_number "INS-1" in the pushed events.
        System.setProperty("env.type", "test");
        System.setProperty("mc.tenant.ids", "[{\"instancenumber\":\"INS-1\"}]");
    }

    /**
     * RuntimePushTest stops this server and starts a new one, assigning it back here, so
     * stopReceiver stops whichever server is current.
     */
    protected static HttpServer receiver;
    protected static Path events;

    @BeforeAll
    protected static void startReceiver() throws IOException {
        events = Files.createTempFile("events", ".jsonl");
        receiver = PushReceiver.start(events);
    }

    @AfterAll
    protected static void stopReceiver() {
        receiver.stop(0);
    }

    @BeforeEach
    protected void freshDatabase() throws IOException {
        // The random name gives every test an empty database, and DB_CLOSE_DELAY=-1 keeps an
        // in-memory H2 database alive after its last connection closes, which matters because sql,
        // query and the tasks each open and close their own connections.
        System.setProperty("iscb.db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        System.clearProperty("ISC_JOIN_DATA_IMPROVEMENT");
        // Empties the file in place rather than deleting it, so the running receiver keeps writing
        // to the same path.
        clearEvents();
    }

    protected static void clearEvents() throws IOException {
        Files.write(events, new byte[0]);
    }

    protected static void sql(String... statements) throws SQLException {
        // Runs the statements in the given order on one statement of one connection, and closes
        // both even when a statement fails.
        try (Connection cn = TX.getConnection("ISCB", false); Statement st = cn.createStatement()) {
            for (String statement : statements) {
                st.execute(statement);
            }
        }
    }

    protected static List<DataRow> query(String sql) {
        Connection cn = TX.getConnection("ISCB", false);
        try {
            return DbUtil.executeList(cn, sql, Collections.emptyList(), Collections.emptyList());
        } finally {
            // Closes the connection in finally, so a failed query does not leave it open.
            DbUtil.close(cn);
        }
    }

    protected static void run(String... taskClasses) throws Exception {
        // RuntimePushTest expects a failing task to throw out of this call, through assertThrows.
        TaskRunner.main(taskClasses);
    }

    /** the received events of that name, in the order received */
    @SuppressWarnings("unchecked")
    protected static List<Map<String, Object>> received(String eventName) throws IOException {
        List<Map<String, Object>> found = new ArrayList<>();
        for (String line : Files.readAllLines(events)) {
            // Each line is expected to be one JSON object, in the order the receiver wrote it.
            Map<String, Object> event = (Map<String, Object>) Json.toObject(line);
            if (eventName.equals(event.get("event_name"))) {
                found.add(event);
            }
        }
        return found;
    }

    /** the var of each received event of that name */
    @SuppressWarnings("unchecked")
    protected static List<Map<String, Object>> vars(String eventName) throws IOException {
        List<Map<String, Object>> vars = new ArrayList<>();
        for (Map<String, Object> event : received(eventName)) {
            // Yields null for an event that has no var field.
            vars.add((Map<String, Object>) event.get("var"));
        }
        return vars;
    }

    /** the var of the one received event of that name */
    protected static Map<String, Object> one(String eventName) throws IOException {
        List<Map<String, Object>> vars = vars(eventName);
        // Fails the test, with the event name as the message, when there are no events of that
        // name or more than one.
        assertEquals(1, vars.size(), eventName);
        return vars.get(0);
    }
}
