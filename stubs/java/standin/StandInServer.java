// Stand-in for the servers the app talks to, which cannot be had here: the shuttle feed
// (/api/bus/...), the rider API (/api/users/info/, /api/feedback/) and Google's Places web
// service (/maps/api/place/...). One small HTTP server on a port of this machine, over the data
// files in stubs/data; HttpHelper's "synoza.server" setting points the app at it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
    private final HttpServer server;
    private final JSONArray users;
    private final JSONArray places;
    /** Last report of each bus, by bus number. */
    private final Map<String, JSONObject> buses = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<String> feedback = Collections.synchronizedList(new ArrayList<>());

    private StandInServer(int port, File dataDir) throws IOException {
        users = read(new File(dataDir, "users.json"), "users");
        places = read(new File(dataDir, "places.json"), "places");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts serving the data in dataDir on the port (0 picks a free one). */
    public static StandInServer start(int port, File dataDir) throws IOException {
        return new StandInServer(port, dataDir);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The feedback bodies posted so far, oldest first. */
    public List<String> feedback() {
        return new ArrayList<>(feedback);
    }

    private static JSONArray read(File f, String key) throws IOException {
        try {
            return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))
                    .getJSONArray(key);
        } catch (JSONException e) {
            throw new IOException(f + ": " + e.getMessage());
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        int status = 200;
        String body;
        try {
            if (path.equals("/api/bus/report") && ex.getRequestMethod().equals("POST")) {
                JSONObject report = new JSONObject(readBody(ex));
                report.getString("route");
                report.getDouble("lat");
                report.getDouble("long");
                buses.put(report.getString("busNumber"), report);
                body = "{\"status\":\"ok\"}";
            } else if (path.startsWith("/api/bus/route/")) {
                body = busesOn(path.substring("/api/bus/route/".length())).toString();
            } else if (path.equals("/api/users/info/")) {
                JSONObject user = user(ex.getRequestHeaders().getFirst("Authorization"));
                if (user == null) {
                    status = 401;
                    body = "{\"detail\":\"Invalid token.\"}";
                } else {
                    body = user.toString();
                }
            } else if (path.equals("/api/feedback/") && ex.getRequestMethod().equals("POST")) {
                String posted = readBody(ex);
                new JSONObject(posted);
                feedback.add(posted);
                System.out.println("feedback: " + posted);
                status = 201;
                body = "{\"status\":\"received\"}";
            } else if (path.equals("/maps/api/place/nearbysearch/json")) {
                // Neither this path nor the autocomplete one checks a key parameter, which
                // Google's Places web service requires on every request.
                body = nearby(q.get("name"), q.get("location"), Double.parseDouble(q.get("radius")));
            } else if (path.equals("/maps/api/place/autocomplete/json")) {
                body = autocomplete(q.get("input"), q.get("bounds"));
            } else {
                status = 404;
                body = "{\"detail\":\"Not found.\"}";
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = JSONObject.quote("Bad request: " + e.getMessage());
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONArray busesOn(String route) throws JSONException {
        JSONArray rv = new JSONArray();
        synchronized (buses) {
            for (JSONObject b : buses.values()) {
                if (b.getString("route").equals(route)) {
                    rv.put(new JSONObject().put("busNumber", b.getString("busNumber"))
                            .put("lat", b.getDouble("lat")).put("long", b.getDouble("long")));
                }
            }
        }
        return rv;
    }

    private JSONObject user(String token) throws JSONException {
        for (int i = 0; token != null && i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("token").equals(token)) {
                return new JSONObject().put("name", u.getString("name"))
                        .put("ticket", u.getInt("ticket")).put("pass", u.getInt("pass"));
            }
        }
        return null;
    }

    /** Places whose name holds the query, within radius metres of "lat,lng", in Google's shape. */
    private String nearby(String name, String location, double radius) throws JSONException {
        String[] at = location.split(",");
        double lat = Double.parseDouble(at[0]), lng = Double.parseDouble(at[1]);
        JSONArray results = new JSONArray();
        for (JSONObject p : matching(name)) {
            if (metres(lat, lng, p.getDouble("lat"), p.getDouble("lng")) <= radius) {
                results.put(new JSONObject().put("name", p.getString("name"))
                        .put("vicinity", p.getString("vicinity"))
                        .put("place_id", p.getString("place_id"))
                        .put("geometry", new JSONObject().put("location", new JSONObject()
                                .put("lat", p.getDouble("lat")).put("lng", p.getDouble("lng")))));
            }
        }
        return new JSONObject().put("status", results.length() == 0 ? "ZERO_RESULTS" : "OK")
                .put("results", results).toString();
    }

    /** Predictions for places whose name holds the input, inside "swLat,swLng|neLat,neLng". */
    private String autocomplete(String input, String bounds) throws JSONException {
        String[] c = bounds.split("[,|]");
        JSONArray predictions = new JSONArray();
        for (JSONObject p : matching(input)) {
            double lat = p.getDouble("lat"), lng = p.getDouble("lng");
            if (lat >= Double.parseDouble(c[0]) && lng >= Double.parseDouble(c[1])
                    && lat <= Double.parseDouble(c[2]) && lng <= Double.parseDouble(c[3])) {
                predictions.put(new JSONObject().put("place_id", p.getString("place_id"))
                        .put("description", p.getString("name") + ", " + p.getString("vicinity"))
                        .put("structured_formatting", new JSONObject()
                                .put("main_text", p.getString("name"))
                                .put("secondary_text", p.getString("vicinity"))));
            }
        }
        return new JSONObject().put("status", predictions.length() == 0 ? "ZERO_RESULTS" : "OK")
                .put("predictions", predictions).toString();
    }

    private List<JSONObject> matching(String text) throws JSONException {
        List<JSONObject> rv = new ArrayList<>();
        String needle = text.toLowerCase(Locale.ROOT);
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.getJSONObject(i);
            if (p.getString("name").toLowerCase(Locale.ROOT).contains(needle)) {
                rv.add(p);
            }
        }
        return rv;
    }

    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(a));
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> rv = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    rv.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return rv;
    }

    private static String readBody(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
        }
        return buf.toString("UTF-8");
    }

    /** Serves alone until killed: the port is the first argument (default 8080). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StandInServer s = start(port, new File("stubs/data"));
        System.out.println("Stand-in server on " + s.url()
                + "; report a bus with POST /api/bus/report {\"busNumber\",\"route\",\"lat\",\"long\"}");
    }
}
