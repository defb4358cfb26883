// Stands in for the public XMLTV feeds EpgEnricher downloads (https://epgshare01.online/...,
// https://i.mjh.nz/...): each known feed path answers a gzipped XMLTV document built per request
// from data/xmltv.json, one programme per channel running now and the next ones after it.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.zip.GZIPOutputStream;

final class XmltvStub {
    private static Map<String, Object> data;

    static void load() { data = Stubs.data("xmltv.json"); }

    static void handle(HttpExchange ex, String host) throws IOException {
        List<Object> feed = Json.list(Json.map(data.get("feeds")).get(host + ex.getRequestURI().getPath()));
        if (feed == null) { Stubs.text(ex, 404, "not found"); return; }
        long slot = Stubs.num(data, "slot_minutes") * 60, first = Stubs.firstStart(data);
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stubs\">\n");
        for (Object o : feed) {
            Map<String, Object> c = Json.map(o);
            x.append("<channel id=\"").append(esc(c.get("id"))).append("\">\n");
            for (Object n : Json.list(c.get("names"))) x.append(" <display-name").append(lang(c)).append(esc(n)).append("</display-name>\n");
            x.append("</channel>\n");
        }
        for (Object o : feed) {
            Map<String, Object> c = Json.map(o);
            long start = first;
            for (Object t : Json.list(c.get("programmes"))) {
                x.append("<programme start=\"").append(time(start)).append("\" stop=\"").append(time(start += slot))
                    .append("\" channel=\"").append(esc(c.get("id"))).append("\">\n <title").append(lang(c)).append(esc(t))
                    .append("</title>\n <desc").append(lang(c)).append(esc(t + " on " + Json.list(c.get("names")).get(0)))
                    .append("</desc>\n</programme>\n");
            }
        }
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) { out.write(x.append("</tv>\n").toString().getBytes(StandardCharsets.UTF_8)); }
        Stubs.send(ex, 200, "application/gzip", gz.toByteArray());
    }

    private static String lang(Map<String, Object> c) { return " lang=\"" + esc(c.get("lang")) + "\">"; }

    private static String time(long epochSeconds) { return IptvStub.fmt("yyyyMMddHHmmss", epochSeconds) + " +0000"; }

    private static String esc(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
