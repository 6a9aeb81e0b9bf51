package kd.isc.iscb.util.misc;

public class StringUtil {

    /**
     * @return the messages of the throwable and its causes, outermost first
     */
    public static String getCascadeMessage(Throwable e) {
        StringBuilder message = new StringBuilder();
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (message.length() > 0) {
                message.append(" <- ");
            }
            message.append(t.getClass().getName()).append(": ").append(t.getMessage());
        }
        return message.toString();
    }
}
