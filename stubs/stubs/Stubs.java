/*
 * Stands in for every server the app talks to; nothing leaves loopback.
 *  - PanelStub: licence panel https://panel.example (activation and push check always refused,
 *    notifications + ack, version check, /downloads/*.apk).
 *  - XmltvStub: EpgEnricher's XMLTV feeds (https://epgshare01.online, https://i.mjh.nz).
 *  - IptvStub: Xtream Codes provider at iptvBase() (http://127.0.0.1:<ephemeral>), USER/PASS, m3uUrl().
 * One HTTPS server binds panel.example:443 (needs root) and dispatches by Host header. Test JVM flags:
 * -Djdk.net.hosts.file=<basedir>/stubs/hosts -Djavax.net.ssl.trustStore=<basedir>/stubs/truststore.jks
 * -Djavax.net.ssl.trustStorePassword=changeit. Data: <stubs.dir, default "stubs">/data/.
 */
package stubs;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.Executors;
import javax.net.ssl.*;
import org.json.*;

public final class Stubs {
    public static final String USER = "demo";
    public static final String PASS = "secret";
    private static HttpServer iptv;

    /** Starts both servers; later calls do nothing. */
    public static synchronized void start() {
        if (iptv != null) return;
        try {
            // Resolve through the hosts file only, never through DNS.
            InetAddress panel = System.getProperty("jdk.net.hosts.file") == null ? null : InetAddress.getByName("panel.example");
            if (panel == null || !panel.isLoopbackAddress()) throw new IllegalStateException("run with -Djdk.net.hosts.file=stubs/hosts");
            PanelStub.reset();
            IptvStub.load();
            XmltvStub.load();
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(file("stub-cert.p12"))) { ks.load(in, pw); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer tls = HttpsServer.create(new InetSocketAddress(panel, 443), 0);
            tls.setHttpsConfigurator(new HttpsConfigurator(ssl));
            tls.createContext("/", guard(ex -> {
                String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase().replaceFirst(":\\d+$", "");
                if (host.equals("panel.example")) PanelStub.handle(ex, host);
                else XmltvStub.handle(ex, host);
            }));
            HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 0), 0);
            plain.createContext("/", guard(IptvStub::handle));
            for (HttpServer s : List.of(tls, plain)) { s.setExecutor(Executors.newCachedThreadPool()); s.start(); }
            iptv = plain;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("stubs failed to start", e);
        }
    }

    public static String iptvBase() {
        start();
        return "http://127.0.0.1:" + iptv.getAddress().getPort();
    }

    public static String m3uUrl() {
        return iptvBase() + "/get.php?username=" + USER + "&password=" + PASS + "&type=m3u_plus";
    }

    /** Closes every exchange; an unexpected failure becomes a 500. */
    private static HttpHandler guard(HttpHandler h) {
        return ex -> {
            try {
                h.handle(ex);
            } catch (RuntimeException | IOException e) {
                if (ex.getResponseCode() < 0) text(ex, 500, e.toString());
            } finally {
                ex.close();
            }
        };
    }

    // ---- helpers for the stand-ins ----

    static Path file(String name) { return Path.of(System.getProperty("stubs.dir", "stubs"), "data", name); }

    static JSONObject data(String name) {
        try {
            return new JSONObject(Files.readString(file(name)));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read " + name, e);
        }
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            String[] p = kv.split("=", 2);
            q.putIfAbsent(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length < 2 ? "" : URLDecoder.decode(p[1], StandardCharsets.UTF_8));
        }
        return q;
    }

    /** Ordered JSON object from key, value pairs. */
    static JSONObject obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return new JSONObject(m);
    }

    /** The objects of array a, for a for-each loop. */
    static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.optJSONObject(i));
        return l;
    }

    static void json(HttpExchange ex, int code, Object body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void text(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    /** Sends a file, honouring one "Range: bytes=from-[to]" (206, or 416 when unsatisfiable). */
    static void sendRanged(HttpExchange ex, byte[] data, String type) throws IOException {
        Headers h = ex.getResponseHeaders();
        h.set("Accept-Ranges", "bytes");
        String[] p = String.valueOf(ex.getRequestHeaders().getFirst("Range")).split("^bytes=|-", -1);
        if (p.length != 3 || !(p[1] + "-" + p[2]).matches("\\d{1,18}-\\d{0,18}")) { send(ex, 200, type, data); return; }
        long from = Long.parseLong(p[1]), to = p[2].isEmpty() ? data.length - 1 : Math.min(data.length - 1, Long.parseLong(p[2]));
        h.set("Content-Range", from > to ? "bytes */" + data.length : "bytes " + from + "-" + to + "/" + data.length);
        if (from > to) send(ex, 416, type, new byte[0]);
        else send(ex, 206, type, Arrays.copyOfRange(data, (int) from, (int) to + 1));
    }

    /** Start of the programme running now: the minute running_for_minutes ago. */
    static long firstStart(JSONObject m) { return System.currentTimeMillis() / 60000 * 60 - m.optLong("running_for_minutes") * 60; }
}
