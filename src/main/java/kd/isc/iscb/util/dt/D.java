package kd.isc.iscb.util.dt;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Value conversions.
 */
public class D {

    /**
     * @return the value as text, null for null; a Timestamp renders as yyyy-MM-dd HH:mm:ss.f
     */
    public static String s(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * @return a number or numeric string as int, 0 for null
     */
    public static int i(Object value) {
        return (int) l(value);
    }

    /**
     * @return a number or numeric string as long, 0 for null
     */
    public static long l(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return new BigDecimal(value.toString().trim()).longValue();
    }

    /**
     * @return a date or timestamp as Timestamp, null for null
     */
    public static Timestamp t(Object value) {
        if (value == null || value instanceof Timestamp) {
            return (Timestamp) value;
        }
        return new Timestamp(((Date) value).getTime());
    }
}
