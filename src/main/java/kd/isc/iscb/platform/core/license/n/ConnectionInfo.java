/*
 * Describes one licensable connection with fixed identity fields and a mutable licence state; the
 * state and serial stay null until setState is called.
 */
package kd.isc.iscb.platform.core.license.n;

import java.sql.Timestamp;

/**
 * One connection that takes a licence: a database link or an MQ server.
 */
public class ConnectionInfo {

    /**
     * 许可状态
     */
    public enum State {
        /**
         * IscLicenseUtil uses free when no grant exists, yes or expired for connections holding a
         * seat, and no for those left without one.
         */
        free, yes, no, expired
    }

    private final Object id;
    private final String number;
    private final String name;
    private final String type;
    private final Timestamp createTime;
    private State state;
    private String licenseSN;

    public ConnectionInfo(Object id, String number, String name, String type, Timestamp createTime) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.type = type;
        this.createTime = createTime;
    }

    public Object getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Timestamp getCreateTime() {
        return createTime;
    }

    public State getState() {
        return state;
    }

    public String getLicenseSN() {
        return licenseSN;
    }

    /**
     * State and serial are always replaced together; IscLicenseUtil passes a serial only with yes
     * or expired, so free and no leave it null.
     */
    public void setState(State state, String licenseSN) {
        this.state = state;
        this.licenseSN = licenseSN;
    }
}
