// Stand-in for the ad SDK's report server (app.advertising), which cannot be reached from here. A
// plain HTTP server on 127.0.0.1 that answers the settings request from its own data file,
// adreport/settings.json, adding its own report URL, and keeps every report it receives. start()
// also sets the system property advertising.server, which points the SDK at it.
package stubs.adreport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdReportStub {
    private static AdReportStub running;

    public final String base;
    /** The settings the next settings request is answered with (JSON, without reportUrl). */
    public volatile String settings;
    /** Bodies of the settings requests received, oldest first. */
    public final List<String> settingsRequests = Collections.synchronizedList(new ArrayList<String>());
    /** Reports received, oldest first. */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<String>());

    /** Starts the stand-in once per class loader, with the settings of its data file. */
    public static synchronized AdReportStub start() throws IOException {
        if (running == null) {
            running = new AdReportStub();
        }
        System.setProperty("advertising.server", running.base);
        running.settings = new String(AdReportStub.class.getResourceAsStream("/adreport/settings.json").readAllBytes(),
                StandardCharsets.UTF_8).trim();
        running.settingsRequests.clear();
        running.reports.clear();
        return running;
    }

    private AdReportStub() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "POST only");
        } else if (path.endsWith("/settings")) {
            settingsRequests.add(body);
            String answer = settings.substring(0, settings.lastIndexOf('}'))
                    + ",\"reportUrl\":\"" + base + "/v1/report\"}";
            reply(exchange, 200, answer);
        } else if (path.endsWith("/report")) {
            reports.add(body);
            reply(exchange, 200, "{\"status\":\"ok\"}");
        } else {
            reply(exchange, 404, "Not found");
        }
    }

    /** Waits up to ten seconds for the count of reports to reach n. */
    public boolean awaitReports(int n) throws InterruptedException {
        for (int i = 0; i < 500 && reports.size() < n; i++) {
            Thread.sleep(20);
        }
        return reports.size() >= n;
    }


    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
