/*
 * Blocking HTTP helper that sends an HttpJobMsg and returns the response text; when a body is
 * present it is POSTed as UTF-8 JSON, and every failure comes back as an empty string.
 */
package com.elvenor.advlib.__remote__.utils.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class NetUtils {
    /** 同步请求，返回响应正文，失败返回 "" */
    public static String Request(HttpJobMsg msg) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(msg.url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // setDoOutput makes HttpURLConnection send a POST, so an empty body still goes out as
            // a POST with zero bytes.
            if (msg.body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(msg.body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode is the call that carries out the exchange. Any status other than
            // 200, including 204, gives "", just as a network error does, so a caller cannot tell
            // an empty reply from a failure.
            if (conn.getResponseCode() != 200) {
                return "";
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                in.transferTo(result);
                return result.toString("UTF-8");
            }
        } catch (Exception e) {
            return "";
        }
    }
}
