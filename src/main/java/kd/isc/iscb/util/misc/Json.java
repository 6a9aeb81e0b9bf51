package kd.isc.iscb.util.misc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON text to and from maps, lists and values.
 */
public class Json {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * @return maps, lists and values of the text, null for null text
     */
    public static Object toObject(String text) {
        if (text == null) {
            return null;
        }
        try {
            return MAPPER.readValue(text, Object.class);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("JSON解析失败：" + text, e);
        }
    }

    static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("JSON序列化失败", e);
        }
    }
}
