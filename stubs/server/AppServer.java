/* Replacement for the app's web server (not to be had here): answers the two requests the app
 * sends, at the address of the "app.web.url" setting. It keeps the uids registered per site code
 * and each user's location permission, first read from users.properties beside this file, or from
 * the file the "app.server.data" setting names. */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

public class AppServer {

    /** "site code/uid" to the user's location permission ("1" allowed). */
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final HttpServer http;

    public AppServer(String webUrl, String dataFile) throws IOException {
        Properties data = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        for (String key : data.stringPropertyNames()) {
            users.put(key, data.getProperty(key));
        }
        URI uri = URI.create(webUrl);
        http = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        http.createContext("/api/register_uid", exchange -> answer(exchange, register(params(exchange))));
        http.createContext("/api/location", exchange -> answer(exchange, location(params(exchange))));
    }

    /** Starts a server as the settings give it. */
    public static AppServer start() throws IOException {
        AppServer server = new AppServer(System.getProperty("app.web.url", "http://localhost:8480"),
                System.getProperty("app.server.data", "stubs/server/users.properties"));
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    private String register(Map<String, String> params) {
        String site = params.get("site_code");
        String uid = params.get("uid");
        if (site == null || uid == null || uid.isEmpty()) {
            return "{\"result\":\"400\"}";
        }
        users.putIfAbsent(site + "/" + uid, "0");
        return "{\"result\":\"200\"}";
    }

    private String location(Map<String, String> params) {
        String location = users.get(params.get("site_code") + "/" + params.get("uid"));
        if (location == null) {
            return "{\"result\":\"404\"}";
        }
        return "{\"result\":\"200\",\"location\":\"" + location + "\"}";
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
        String form = (query == null ? "" : query) + "&" + (body.hasNext() ? body.next() : "");
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
