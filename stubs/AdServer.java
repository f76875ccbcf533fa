// Stand-in for the SDK's ad server (an ad service, not rebuilt): answers ad requests in the
// material format of TreasureBoxManager.getDefaultMaterial for the requested slot, serves that
// ad's apk, accepts task-status uploads and records reports. Run: java stubs/AdServer.java [port]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves on localhost: /ad answers one canned ad built from the slot query value, /apk/ returns 64
 * KB repeating the request path, /task checks the body for two keys, /report appends each query
 * string to REPORTS; every reply is status 200.
 */
public class AdServer {
    /** query strings of the reports received, oldest first */
    public static final List<String> REPORTS = new CopyOnWriteArrayList<>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        String self = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/ad", x -> {
            String slot = x.getRequestURI().getQuery().replaceAll(".*slot=([^&]*).*", "$1");
            send(x, "{\"success\":true,\"search_id\":\"" + UUID.randomUUID() + "\",\"ads\":[{\"style_id\":9000008,"
                    + "\"material_type\":1,\"feature_id\":\"" + slot + "\",\"native_material\":{\"interaction_type\":2,"
                    + "\"put_type\":1,\"app_name\":\"Game " + slot + "\",\"title\":\"Play game " + slot + " for one minute\","
                    + "\"app_package\":\"com.example.game" + slot + "\",\"c_url\":\"" + self + "/apk/" + slot + "\"}}]}");
        });
        server.createContext("/apk/", x -> {
            byte[] apk = new byte[64 * 1024];
            byte[] name = x.getRequestURI().getPath().getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < apk.length; i++) {
                apk[i] = name[i % name.length];
            }
            send(x, apk);
        });
        server.createContext("/task", x -> {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean ok = body.contains("\"search_id\"") && body.contains("\"app_package\"");
            send(x, ok ? "{\"code\":0,\"message\":\"任务完成，奖励已发放\"}" : "{\"code\":1,\"message\":\"任务信息不全\"}");
        });
        server.createContext("/report", x -> {
            REPORTS.add(x.getRequestURI().getQuery());
            send(x, "ok");
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, String text) throws IOException {
        send(exchange, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println("ad server on " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8790).getAddress());
    }
}
