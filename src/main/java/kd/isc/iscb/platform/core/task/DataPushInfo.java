/*
 * Mutable holder of a push's month start, month end and a timestamp. Each field is null until its
 * setter runs, and nothing checks that the start precedes the end.
 */
package kd.isc.iscb.platform.core.task;

import java.sql.Timestamp;

/**
 * The month window of one runtime statistics push.
 */
public class DataPushInfo {

    private Timestamp monthStartTime;
    private Timestamp monthEndTime;
    private Timestamp timestamp;

    public Timestamp getMonthStartTime() {
        return monthStartTime;
    }

    public void setMonthStartTime(Timestamp monthStartTime) {
        this.monthStartTime = monthStartTime;
    }

    public Timestamp getMonthEndTime() {
        return monthEndTime;
    }

    public void setMonthEndTime(Timestamp monthEndTime) {
        this.monthEndTime = monthEndTime;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }
}
