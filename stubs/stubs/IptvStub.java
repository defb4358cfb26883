// Stands in for an Xtream Codes IPTV provider on http://127.0.0.1:<port>: player_api.php (account,
// categories, streams, VOD / series info, short and full EPG), get.php (M3U playlist) and the
// /live, /movie, /series media URLs. Data: data/catalog.json; every stream plays data/sample.mkv.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import org.json.*;

final class IptvStub {
    private static JSONObject cat;

    static void load() { cat = Stubs.data("catalog.json"); }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = Stubs.query(ex);
        boolean auth = Stubs.USER.equals(q.get("username")) && Stubs.PASS.equals(q.get("password"));
        if (!path.equals("/player_api.php") && !path.equals("/get.php")) media(ex, path.split("/", -1));
        else if (!auth) Stubs.json(ex, 401, Stubs.obj("user_info", Stubs.obj("auth", 0)));
        else if (path.equals("/get.php")) playlist(ex);
        else api(ex, q, q.get("category_id"));
    }

    private static void api(HttpExchange ex, Map<String, String> q, String catId) throws IOException {
        JSONObject m = find("movies", "stream_id", q.get("vod_id")), s = find("series", "series_id", q.get("series_id"));
        Object out = switch (q.getOrDefault("action", "")) {
            case "" -> account(ex.getLocalAddress().getPort());
            case "get_live_categories", "get_vod_categories", "get_series_categories" -> cat.opt(q.get("action").substring(4));
            case "get_live_streams" -> pick("live_streams", null, catId);
            case "get_vod_streams" -> pick("movies", "info", catId);
            case "get_series" -> pick("series", "episodes", catId);
            case "get_short_epg" -> epg(q.get("stream_id"), q.getOrDefault("limit", "4"));
            case "get_simple_data_table" -> epg(q.get("stream_id"), "999");
            case "get_vod_info" -> m == null ? null
                : Stubs.obj("info", with(Stubs.obj("name", m.opt("name")), m.optJSONObject("info")), "movie_data", without(m, "info"));
            case "get_series_info" -> s == null ? null : Stubs.obj("info", without(s, "episodes"), "episodes", s.opt("episodes"));
            default -> null;
        };
        if (out == null) Stubs.json(ex, 404, Stubs.obj("error", "unknown action or id"));
        else Stubs.json(ex, 200, out);
    }

    private static Object account(int port) {
        long now = System.currentTimeMillis() / 1000;
        return Stubs.obj("user_info", with(Stubs.obj("username", Stubs.USER, "password", Stubs.PASS, "auth", 1), cat.optJSONObject("user_info")),
            "server_info", with(Stubs.obj("port", String.valueOf(port), "timestamp_now", now, "time_now", fmt("yyyy-MM-dd HH:mm:ss", now)), cat.optJSONObject("server_info")));
    }

    /** The stream's programmes: the first began running_for_minutes ago, the others follow it. */
    private static Object epg(String streamId, String limit) {
        JSONObject ch = find("live_streams", "stream_id", streamId), e = cat.optJSONObject("epg");
        JSONArray titles = ch == null ? null : e.optJSONObject("programmes").optJSONArray(streamId);
        int max = limit.matches("\\d{1,9}") ? Integer.parseInt(limit) : 4;
        // Every programme here fills one fixed slot_minutes slot laid end to end from firstStart,
        // so all programmes are the same length. A real IPTV provider takes start and stop times
        // from its guide, where programmes vary in length.
        long slot = e.optLong("slot_minutes") * 60, start = Stubs.firstStart(e);
        JSONArray out = new JSONArray();
        for (int i = 0; titles != null && i < titles.length() && i < max; i++, start += slot) {
            String t = titles.optString(i);
            out.put(Stubs.obj("title", b64(t), "description", b64(t + " on " + ch.opt("name")),
                "start_timestamp", String.valueOf(start), "stop_timestamp", String.valueOf(start + slot)));
        }
        return Stubs.obj("epg_listings", out);
    }

    /** M3U (the same for any type) listing every live channel. */
    private static void playlist(HttpExchange ex) throws IOException {
        StringBuilder b = new StringBuilder("#EXTM3U\n");
        for (JSONObject s : list("live_streams")) {
            JSONObject c = find("live_categories", "category_id", String.valueOf(s.opt("category_id")));
            b.append(String.format("#EXTINF:-1 tvg-id=\"%s\" tvg-logo=\"%s\" group-title=\"%s\",%s\n%s/live/%s/%s/%s.ts\n", s.opt("epg_channel_id"),
                s.opt("stream_icon"), c == null ? "" : c.opt("category_name"), s.opt("name"), Stubs.iptvBase(), Stubs.USER, Stubs.PASS, s.opt("stream_id")));
        }
        Stubs.send(ex, 200, "audio/x-mpegurl; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** /{live|movie|series}/USER/PASS/ID[.ext] plays the sample file. */
    private static void media(HttpExchange ex, String[] p) throws IOException {
        if (p.length != 5 || !p[1].matches("live|movie|series")) { Stubs.text(ex, 404, "not found"); return; }
        if (!p[2].equals(Stubs.USER) || !p[3].equals(Stubs.PASS)) { Stubs.text(ex, 403, "forbidden"); return; }
        String id = p[4].replaceFirst("\\.\\w+$", "");
        boolean known = p[1].equals("series") ? episode(id) : find(p[1].equals("live") ? "live_streams" : "movies", "stream_id", id) != null;
        // Every known id, live channels included, is served as one finite file with range support.
        // A live channel from a real IPTV provider is an endless stream.
        if (known) Stubs.sendRanged(ex, Files.readAllBytes(Stubs.file("sample.mkv")), "video/x-matroska");
        else Stubs.text(ex, 404, "no such stream");
    }

    private static boolean episode(String id) {
        for (JSONObject s : list("series"))
            for (String season : s.optJSONObject("episodes").keySet())
                for (JSONObject e : Stubs.objects(s.optJSONObject("episodes").optJSONArray(season))) if (id.equals(e.opt("id"))) return true;
        return false;
    }

    private static List<JSONObject> list(String key) { return Stubs.objects(cat.optJSONArray(key)); }

    private static JSONObject find(String listKey, String idKey, String id) {
        for (JSONObject o : list(listKey)) if (String.valueOf(o.opt(idKey)).equals(id)) return o;
        return null;
    }

    /** Items of category catId (all when null), each without the detail key. */
    private static JSONArray pick(String listKey, String detail, String catId) {
        JSONArray out = new JSONArray();
        for (JSONObject o : list(listKey))
            if (catId == null || catId.equals(String.valueOf(o.opt("category_id")))) out.put(without(o, detail));
        return out;
    }

    /** A new object with the objects' entries, in order. */
    private static JSONObject with(JSONObject... objects) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (JSONObject o : objects) for (String k : o.keySet()) out.put(k, o.opt(k));
        return new JSONObject(out);
    }

    private static JSONObject without(JSONObject m, String key) {
        JSONObject out = with(m);
        out.remove(key);
        return out;
    }

    private static String b64(String s) { return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }

    static String fmt(String pattern, long epochSeconds) {
        return DateTimeFormatter.ofPattern(pattern).withZone(ZoneOffset.UTC).format(Instant.ofEpochSecond(epochSeconds));
    }
}
