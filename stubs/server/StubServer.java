/*
 * A stand-in server for the remote config (TelvovexConfigService), the launch report
 * (AppLaunchReporter) and its public-IP lookups, whose real servers can't be had here. Start the
 * app with -Dtelvovex.server=http://127.0.0.1:PORT and their default endpoints come here:
 *
 *   /Iosapi/loadinfo.html      home URL config     the JSON file (its "url" and "loadtime")
 *   /Api/getConfig.html        quick-links config  the same JSON file (its "code" and "data.baseinfo")
 *   /json and /                public-IP lookups   {"ip":"<the caller's address>"}
 *   /Api/qhAppLog.html         launch report       recorded and printed, answered {"code":1}
 *
 * The JSON file is read at each request, so it can be edited while the server runs.
 * Run: java -cp <classes> server.StubServer [port, default 8765] [config file, default
 * stubs/server/config.json]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StubServer {
    /** The request URI (path and query) of each launch report, in arrival order. */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;
    private final Path configFile;

    private StubServer(int port, Path configFile) throws IOException {
        this.configFile = configFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/Iosapi/loadinfo.html", exchange -> send(exchange, 200, Files.readAllBytes(this.configFile)));
        server.createContext("/Api/getConfig.html", exchange -> send(exchange, 200, Files.readAllBytes(this.configFile)));
        server.createContext("/Api/qhAppLog.html", exchange -> {
            String report = exchange.getRequestURI().toString();
            reports.add(report);
            System.out.println("launch report: " + report);
            send(exchange, 200, "{\"code\":1}".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/") || path.equals("/json")) {
                String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
                send(exchange, 200, ("{\"ip\":\"" + ip + "\"}").getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "{}".getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free port (see {@link #port()}). */
    public static StubServer start(int port, Path configFile) throws IOException {
        StubServer stub = new StubServer(port, configFile);
        stub.server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path configFile = Paths.get(args.length > 1 ? args[1] : "stubs/server/config.json");
        StubServer stub = start(port, configFile);
        System.out.println("stub server on http://127.0.0.1:" + stub.port() + ", config " + configFile.toAbsolutePath());
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
