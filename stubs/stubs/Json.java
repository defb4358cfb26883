// Stands in for a JSON library (the stubs use the JDK only): reads the data files and request
// bodies, writes the answers. Objects are Maps, arrays Lists, numbers Longs.
package stubs;

import java.util.*;

final class Json {
    private final String s;
    private int i;

    private Json(String s) { this.s = s; }

    static Object parse(String text) {
        Json j = new Json(text);
        Object v = j.value();
        if (j.more()) throw j.err();
        return v;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) { return (Map<String, Object>) o; }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) { return (List<Object>) o; }

    private Object value() {
        if (!more()) throw err();
        if (next('{')) {
            Map<String, Object> m = new LinkedHashMap<>();
            if (next('}')) return m;
            do { String k = str(); expect(':'); m.put(k, value()); } while (next(','));
            expect('}');
            return m;
        }
        if (next('[')) {
            List<Object> l = new ArrayList<>();
            if (next(']')) return l;
            do l.add(value()); while (next(','));
            expect(']');
            return l;
        }
        if (s.charAt(i) == '"') return str();
        for (String w : new String[] {"true", "false", "null"})
            if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : w.equals("true"); }
        int st = i; // numbers: integers only, which is all the data files use
        while (i < s.length() && "-0123456789".indexOf(s.charAt(i)) >= 0) i++;
        return Long.parseLong(s.substring(st, i));
    }

    private String str() {
        expect('"');
        StringBuilder b = new StringBuilder();
        for (char c; (c = s.charAt(i++)) != '"'; ) {
            if (c != '\\') { b.append(c); continue; }
            c = s.charAt(i++);
            int k = "bfnrt".indexOf(c);
            if (k >= 0) b.append("\b\f\n\r\t".charAt(k));
            else if (c == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
            else b.append(c);
        }
        return b.toString();
    }

    private boolean more() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i < s.length();
    }

    private boolean next(char c) {
        if (more() && s.charAt(i) == c) { i++; return true; }
        return false;
    }

    private void expect(char c) { if (!next(c)) throw err(); }

    private IllegalArgumentException err() { return new IllegalArgumentException("bad JSON at offset " + i); }

    static String write(Object o) {
        if (o instanceof String) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : ((String) o).toCharArray())
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            return b.append('"').toString();
        }
        StringJoiner j;
        if (o instanceof Map) {
            j = new StringJoiner(",", "{", "}");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) j.add(write(String.valueOf(e.getKey())) + ":" + write(e.getValue()));
        } else if (o instanceof List) {
            j = new StringJoiner(",", "[", "]");
            for (Object v : (List<?>) o) j.add(write(v));
        } else {
            return String.valueOf(o); // numbers, booleans, null
        }
        return j.toString();
    }
}
