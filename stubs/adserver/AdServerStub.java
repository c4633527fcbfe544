/*
 * AdServerStub: a plain stand-in for the ad server, for tests and the example.
 * The real ad server is not here and is not rebuilt; this stub answers from an
 * inventory folder instead. Tests point http.proxyHost/http.proxyPort at it, so
 * the app's requests to http://ads.example/... arrive here.
 *
 *  - ad requests (path contains ".svc/"): answers <spotKey>.json, or a no-fill
 *  - a path whose last segment names a non-JSON inventory file: that file's bytes
 *  - anything else (impression/click tracking...): 200 with an empty body
 * Every request is printed and recorded.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AdServerStub {

    static final String NO_FILL = "{\"Result\":false,\"ResultCode\":2100,\"ResultMsg\":\"no fill\"}";

    private final File inventoryDir;
    private final HttpServer server;
    private final ExecutorService executor;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private AdServerStub(File inventoryDir, HttpServer server, ExecutorService executor) {
        this.inventoryDir = inventoryDir;
        this.server = server;
        this.executor = executor;
    }

    public static AdServerStub start(File inventoryDir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService executor = Executors.newFixedThreadPool(4);
        AdServerStub stub = new AdServerStub(inventoryDir, server, executor);
        server.createContext("/", stub::handle);
        server.setExecutor(executor);
        server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String url = exchange.getRequestURI().toString();
            requests.add(url);
            System.out.println("ad server: " + exchange.getRequestMethod() + " " + url);
            String path = String.valueOf(exchange.getRequestURI().getPath());
            if (path.contains(".svc/")) {
                String spotKey = spotKey(exchange.getRequestURI().getRawQuery());
                File file = safeFile(spotKey == null ? null : spotKey + ".json");
                byte[] body = file != null ? Files.readAllBytes(file.toPath())
                        : NO_FILL.getBytes(StandardCharsets.UTF_8);
                send(exchange, "application/json; charset=UTF-8", body);
                return;
            }
            String name = path.substring(path.lastIndexOf('/') + 1);
            File file = name.endsWith(".json") ? null : safeFile(name);
            if (file != null) {
                send(exchange, contentType(name), Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, null, new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    /** The spotKey inside qrstr=...; for the meta form (qrstr=<spotKey>) the whole value. */
    static String spotKey(String rawQuery) {
        if (rawQuery == null) return null;
        int at = rawQuery.indexOf("qrstr=");
        if (at < 0) return null;
        String qrstr = rawQuery.substring(at + "qrstr=".length());
        if (!qrstr.contains("=")) return qrstr.isEmpty() ? null : decode(qrstr);
        for (String pair : qrstr.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && decode(pair.substring(0, eq)).equals("spotKey")) {
                String value = decode(pair.substring(eq + 1));
                return value.isEmpty() ? null : value;
            }
        }
        return null;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** An existing file directly in the inventory folder, or null for unsafe/missing names. */
    private File safeFile(String name) {
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\")
                || name.contains("..")) {
            return null;
        }
        File file = new File(inventoryDir, name);
        return file.isFile() ? file : null;
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".gif")) return "image/gif";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        if (contentType != null) exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: AdServerStub <inventory folder> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        AdServerStub stub = start(new File(args[0]), port);
        System.out.println("ad server stub listening on http://127.0.0.1:" + stub.port()
                + " (use as HTTP proxy), inventory " + new File(args[0]).getAbsolutePath());
    }
}
