// Stands in for the public XMLTV feeds EpgEnricher downloads (https://epgshare01.online/...,
// https://i.mjh.nz/...): each known feed path answers a gzipped XMLTV document built per request
// from data/xmltv.json, one programme per channel running now and the next ones after it.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.zip.GZIPOutputStream;
import org.json.*;

/**
 * Builds the whole document in memory on each request, listing every channel element before any
 * programme, then laying each channel's titles back to back in equal slots of slot_minutes
 * starting from the shared first start, escaping all text and gzipping the result; an unknown host
 * and path pair gets a plain 404.
 */
final class XmltvStub {
    private static JSONObject data;

    static void load() { data = Stubs.data("xmltv.json"); }

    static void handle(HttpExchange ex, String host) throws IOException {
        JSONArray feed = data.optJSONObject("feeds").optJSONArray(host + ex.getRequestURI().getPath());
        if (feed == null) { Stubs.text(ex, 404, "not found"); return; }
        long slot = data.optLong("slot_minutes") * 60, first = Stubs.firstStart(data);
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stubs\">\n");
        for (JSONObject c : Stubs.objects(feed)) {
            JSONArray names = c.optJSONArray("names");
            x.append("<channel id=\"").append(esc(c.opt("id"))).append("\">\n");
            for (int i = 0; i < names.length(); i++) x.append(" <display-name").append(lang(c)).append(esc(names.opt(i))).append("</display-name>\n");
            x.append("</channel>\n");
        }
        for (JSONObject c : Stubs.objects(feed)) {
            JSONArray titles = c.optJSONArray("programmes");
            long start = first;
            for (int i = 0; i < titles.length(); i++) {
                String t = titles.optString(i);
                x.append("<programme start=\"").append(time(start)).append("\" stop=\"").append(time(start += slot))
                    .append("\" channel=\"").append(esc(c.opt("id"))).append("\">\n <title").append(lang(c)).append(esc(t))
                    .append("</title>\n <desc").append(lang(c)).append(esc(t + " on " + c.optJSONArray("names").opt(0)))
                    .append("</desc>\n</programme>\n");
            }
        }
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) { out.write(x.append("</tv>\n").toString().getBytes(StandardCharsets.UTF_8)); }
        Stubs.send(ex, 200, "application/gzip", gz.toByteArray());
    }

    private static String lang(JSONObject c) { return " lang=\"" + esc(c.opt("lang")) + "\">"; }

    private static String time(long epochSeconds) { return IptvStub.fmt("yyyyMMddHHmmss", epochSeconds) + " +0000"; }

    private static String esc(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
