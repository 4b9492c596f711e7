// Stand-in for the listing service the app searches (its XML query and callback API, its
// /businesses REST query and its pay-per-call links), which cannot be reached from here. A plain
// HTTP server on 127.0.0.1 that answers from its own listings file, searchservice/listings.tsv.
// start() also sets the system property numbersearch.service, which points the app at it.
package stubs.searchservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchServiceStub {

    /** One line of the listings file. */
    static class Listing {
        int id;
        String kind, first, last, business, category, street, city, state, zip, phone, completion;
        double latitude, longitude;
    }

    private static SearchServiceStub running;

    public final String base;
    /** Callback bodies received, oldest first. */
    public final List<String> callbacks = Collections.synchronizedList(new ArrayList<String>());
    /** Every query received (XML bodies and /businesses URLs), oldest first. */
    public final List<String> queries = Collections.synchronizedList(new ArrayList<String>());
    private final List<Listing> listings = new ArrayList<Listing>();

    /** Starts the stand-in once per class loader and points the app's service URLs at it. */
    public static synchronized SearchServiceStub start() throws IOException {
        if (running == null) {
            running = new SearchServiceStub();
        }
        System.setProperty("numbersearch.service", running.base);
        running.callbacks.clear();
        running.queries.clear();
        return running;
    }

    private SearchServiceStub() throws IOException {
        InputStream data = SearchServiceStub.class.getResourceAsStream("/searchservice/listings.tsv");
        BufferedReader reader = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.startsWith("#") || line.trim().isEmpty()) {
                continue;
            }
            String[] f = line.split("\t");
            Listing l = new Listing();
            l.id = listings.size() + 1;
            l.kind = f[0];
            l.first = field(f[1]);
            l.last = field(f[2]);
            l.business = field(f[3]);
            l.category = field(f[4]);
            l.street = field(f[5]);
            l.city = f[6];
            l.state = f[7];
            l.zip = f[8];
            l.phone = f[9];
            l.latitude = Double.parseDouble(f[10]);
            l.longitude = Double.parseDouble(f[11]);
            l.completion = field(f[12]);
            listings.add(l);
        }
        reader.close();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static String field(String value) {
        return value.equals("-") ? null : value;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (path.endsWith("/xapi/query") || path.endsWith("/xapi/callback")) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                if (!"POST".equals(exchange.getRequestMethod()) || auth == null || !auth.startsWith("Basic ")) {
                    reply(exchange, 401, "text/plain", "Basic authorization required");
                } else if (path.endsWith("/xapi/callback")) {
                    callbacks.add(body);
                    reply(exchange, 200, "application/xml", "<response><status>ok</status></response>");
                } else {
                    queries.add(body);
                    query(exchange, body);
                }
            } else if (path.endsWith("/businesses")) {
                queries.add(exchange.getRequestURI().toString());
                businesses(exchange, parameters(exchange.getRequestURI().getRawQuery()));
            } else if (path.matches("/ppc/\\d+(/called/\\w+)?")) {
                payPerCall(exchange, path);
            } else {
                reply(exchange, 404, "text/plain", "Not found");
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, "text/plain", "Bad request: " + e.getMessage());
        }
    }

    /** POST .../xapi/query: a residential search or a phone lookup. */
    private void query(HttpExchange exchange, String xml) throws IOException {
        List<Listing> found = new ArrayList<Listing>();
        if (xml.contains("<residential")) {
            // Either name may be empty: an empty one matches every listing.
            String last = tag(xml, "last-name");
            String first = tag(xml, "first-name");
            for (Listing l : listings) {
                if (l.kind.equals("person") && (last == null || last.isEmpty() || l.last.equalsIgnoreCase(last))
                        && (first == null || l.first.toLowerCase().startsWith(first.toLowerCase()))
                        && near(l, tag(xml, "city"), tag(xml, "state"), geo(xml))) {
                    found.add(l);
                }
            }
        } else {
            String number = tag(xml, "phone");
            for (Listing l : listings) {
                if (!l.kind.equals("ppc") && l.phone.equals(number)) {
                    found.add(l);
                }
            }
        }
        int skip = number(tag(xml, "skip-listings"), 0);
        int max = number(tag(xml, "max-listings"), found.size());
        List<Listing> page = found.subList(Math.min(skip, found.size()), Math.min(found.size(), skip + max));

        StringBuilder out = new StringBuilder("<response><available-listings>").append(found.size())
                .append("</available-listings><number-of-listings>").append(page.size()).append("</number-of-listings>");
        for (Listing l : page) {
            out.append("<listing>");
            element(out, "indent", String.valueOf(l.id));
            element(out, "listing-type", l.kind.equals("person") ? "residential" : "business");
            element(out, "publish-type", "listed");
            element(out, "first-name", l.first);
            element(out, "last-name", l.last);
            element(out, "business-name", l.business);
            element(out, "address", l.street);
            element(out, "city", l.city);
            element(out, "state", l.state);
            element(out, "zip", l.zip);
            out.append("<phones>");
            element(out, "phone", l.phone);
            out.append("</phones>");
            coordinates(out, l);
            out.append("</listing>");
        }
        reply(exchange, 200, "application/xml", out.append("</response>").toString());
    }

    /** GET .../businesses?Name=… or Category=…, near City and State or Latitude/Longitude/Radius. */
    private void businesses(HttpExchange exchange, Map<String, String> p) throws IOException {
        String name = p.get("Name");
        String category = p.get("Category");
        double[] geo = null;
        if (p.containsKey("Latitude")) {
            geo = new double[] {Double.parseDouble(p.get("Latitude")), Double.parseDouble(p.get("Longitude")),
                    Double.parseDouble(p.get("Radius"))};
        }
        List<Listing> sponsored = new ArrayList<Listing>();
        List<Listing> organic = new ArrayList<Listing>();
        for (Listing l : listings) {
            if (l.business == null || !near(l, p.get("City"), p.get("State"), geo)) {
                continue;
            }
            boolean match = category != null ? l.category.equalsIgnoreCase(category)
                    : name != null && l.business.replace(".", "").toLowerCase().contains(name.toLowerCase());
            if (match) {
                (l.kind.equals("ppc") ? sponsored : organic).add(l);
            }
        }
        sponsored = sponsored.subList(0, Math.min(sponsored.size(), number(p.get("MaxSponsoredCount"), sponsored.size())));
        organic = organic.subList(0, Math.min(organic.size(), number(p.get("MaxOrganicCount"), organic.size())));

        StringBuilder out = new StringBuilder("<results><sponsored>").append(sponsored.size())
                .append("</sponsored><organic>").append(organic.size()).append("</organic>");
        List<Listing> all = new ArrayList<Listing>(sponsored);
        all.addAll(organic);
        for (Listing l : all) {
            out.append("<business>");
            element(out, "type", l.kind.equals("ppc") ? "Sponsored" : "Organic");
            element(out, "name", l.business);
            element(out, "address", l.street);
            element(out, "city", l.city);
            element(out, "state", l.state);
            element(out, "zip", l.zip);
            if (geo != null) {
                element(out, "distance", String.format(java.util.Locale.US, "%.2f", miles(l, geo[0], geo[1])));
            }
            if (l.kind.equals("ppc")) {
                element(out, "href", base + "/ppc/" + l.id);
            } else {
                element(out, "phone", l.phone);
            }
            coordinates(out, l);
            out.append("</business>");
        }
        reply(exchange, 200, "application/xml", out.append("</results>").toString());
    }

    /**
     * GET /ppc/N: the pay-per-call link of listing N, with its display and completion numbers and
     * a link for each; GET /ppc/N/called/KIND: the answer to following one of those.
     */
    private void payPerCall(HttpExchange exchange, String path) throws IOException {
        String[] parts = path.split("/");
        int id = Integer.parseInt(parts[2]);
        if (id < 1 || id > listings.size() || !listings.get(id - 1).kind.equals("ppc")) {
            reply(exchange, 404, "text/plain", "No such link");
            return;
        }
        Listing l = listings.get(id - 1);
        String link = base + "/ppc/" + id;
        String json;
        if (parts.length > 3) {
            json = "{\"href\":\"" + link + "/called/" + parts[4] + "\",\"status\":\"connected\"}";
        } else {
            json = "{\"href\":\"" + link + "\",\"displayPhoneNumber\":\"" + l.phone + "\",\"completionPhoneNumber\":\""
                    + l.completion + "\",\"links\":[{\"rel\":\"calleddisplaynumber\",\"href\":\"" + link
                    + "/called/display\",\"method\":\"GET\"},{\"rel\":\"calledcompletionnumber\",\"href\":\"" + link
                    + "/called/completion\",\"method\":\"GET\"}]}";
        }
        reply(exchange, 200, "application/json", json);
    }

    /** City and state, when given, must match; otherwise coordinates within the radius in miles. */
    private static boolean near(Listing l, String city, String state, double[] geo) {
        if (city != null && !city.isEmpty()) {
            return l.city.equalsIgnoreCase(city.trim()) && l.state.equalsIgnoreCase(state == null ? "" : state.trim());
        }
        return geo != null && (l.latitude != 0 || l.longitude != 0) && miles(l, geo[0], geo[1]) <= geo[2];
    }

    private static double miles(Listing l, double latitude, double longitude) {
        double dLat = Math.toRadians(l.latitude - latitude);
        double dLng = Math.toRadians(l.longitude - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(latitude))
                * Math.cos(Math.toRadians(l.latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double[] geo(String xml) {
        Matcher m = Pattern.compile("<geo-code latitude=\"([^\"]*)\" longitude=\"([^\"]*)\" radius=\"([^\"]*)\"").matcher(xml);
        return m.find() ? new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)),
                Double.parseDouble(m.group(3))} : null;
    }

    /** The text of the first element of that name that holds only text, unescaped; null if none. */
    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        if (!m.find()) {
            return null;
        }
        return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    private static int number(String value, int otherwise) {
        return value == null || value.isEmpty() ? otherwise : Integer.parseInt(value.trim());
    }

    private static void element(StringBuilder out, String name, String value) {
        if (value != null) {
            out.append('<').append(name).append('>').append(value.replace("&", "&amp;").replace("<", "&lt;"))
                    .append("</").append(name).append('>');
        }
    }

    private static void coordinates(StringBuilder out, Listing l) {
        if (l.latitude != 0 || l.longitude != 0) {
            element(out, "latitude", String.valueOf(l.latitude));
            element(out, "longitude", String.valueOf(l.longitude));
        }
    }

    private static Map<String, String> parameters(String query) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return p;
    }


    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
