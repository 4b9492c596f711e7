// Stand-in for the ad server of com.galvilor.advertising, which cannot be reached from here. A
// plain HTTP server on 127.0.0.1, at the port that /psm_override.properties (the SDK's setting for
// this machine) names. It answers an ad request (?n=<space id>&keywords=a|b...) with an ad of that
// space from its data file, adserver/ads.tsv, chosen by the keywords; sets a session cookie,
// sag-sido, on a request that comes without one; and serves the resources that the proxy URL
// (/proxy/<host>/<name>) asks for from adserver/<name>.
package stubs.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public class AdServerStub {
    private static AdServerStub running;

    /** The ad requests received (path and query), oldest first. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** The Cookie header of each ad request ("" when none), in the same order. */
    public final List<String> cookies = Collections.synchronizedList(new ArrayList<String>());
    private final List<String[]> ads = new ArrayList<String[]>();

    public static synchronized AdServerStub start() throws IOException {
        if (running == null) {
            running = new AdServerStub();
        }
        running.requests.clear();
        running.cookies.clear();
        return running;
    }

    private AdServerStub() throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                AdServerStub.class.getResourceAsStream("/adserver/ads.tsv"), StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                ads.add(line.split("\t", 3));
            }
        }
        reader.close();

        Properties setting = new Properties();
        setting.load(AdServerStub.class.getResourceAsStream("/psm_override.properties"));
        URI server = URI.create(setting.getProperty("SERVER_URL"));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", server.getPort()), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        if (uri.getPath().startsWith("/proxy/")) {
            String path = uri.getPath();
            InputStream resource = AdServerStub.class.getResourceAsStream("/adserver/" + path.substring(path.lastIndexOf('/') + 1));
            if (resource == null) {
                reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 200, path.endsWith(".png") ? "image/png" : "text/html", resource.readAllBytes());
            }
            return;
        }

        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        requests.add(uri.getPath() + "?" + uri.getRawQuery());
        cookies.add(cookie == null ? "" : cookie);
        if (cookie == null || !cookie.contains("sag-sido=")) {
            exchange.getResponseHeaders().add("Set-Cookie", "sag-sido=" + UUID.randomUUID() + "; Path=/; Max-Age=86400");
        }

        String space = "";
        List<String> keywords = new ArrayList<String>();
        for (String pair : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&")) {
            String[] nv = pair.split("=", 2);
            String value = nv.length > 1 ? URLDecoder.decode(nv[1], "UTF-8") : "";
            if (nv[0].equals("n")) {
                space = value;
            } else if (nv[0].equals("keywords")) {
                keywords = Arrays.asList(value.split("\\|"));
            }
        }
        String chosen = null;
        for (String[] ad : ads) {
            if (ad[0].equals(space) && (keywords.contains(ad[1]) || (chosen == null && ad[1].equals("-")))) {
                chosen = ad[2];
                if (!ad[1].equals("-")) {
                    break;
                }
            }
        }
        // No ad for the space: an empty answer, which the SDK takes as no ad.
        reply(exchange, 200, "text/html", (chosen == null ? "" : chosen).getBytes(StandardCharsets.UTF_8));
    }


    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
