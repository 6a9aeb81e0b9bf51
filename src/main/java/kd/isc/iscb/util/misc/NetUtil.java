/*
 * Sends one JSON POST and judges the call only by its status code; the response body is never
 * read.
 */
package kd.isc.iscb.util.misc;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

public class NetUtil {

    /**
     * POSTs the body as JSON in the charset. A refused call or an answer other than 2xx throws.
     */
    public static void httpInvoke(String url, Object body, String charset) {
        // The body is serialized before any connection opens, so a value Jackson cannot write
        // fails with IllegalArgumentException without network traffic. An unknown charset name
        // fails in Charset.forName.
        byte[] bytes = Json.toJson(body).getBytes(Charset.forName(charset));
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=" + charset);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(bytes);
            }
            int code = conn.getResponseCode();
            // Integer division keeps the class of the status: 200 and 204 give 2 and pass, while
            // 302 gives 3 and 500 gives 5 and both throw.
            if (code / 100 != 2) {
                throw new IllegalStateException("调用接口失败，状态码：" + code + "，地址：" + url);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("调用接口失败，地址：" + url, e);
        } finally {
            if (conn != null) {
                // Runs on success and failure alike.
                conn.disconnect();
            }
        }
    }
}
