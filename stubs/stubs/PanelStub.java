// Stands in for the app's licence panel (https://panel.example): refuses every activation and push
// check, lists notifications and records their acknowledgement per device, answers version checks
// and serves the update download. Data: data/panel.json, data/update.apk.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import org.json.*;

public final class PanelStub {
    private static final Map<String, Set<Long>> ACKS = new ConcurrentHashMap<>();
    private static volatile JSONObject data;
    private static volatile int newestCode;
    private static volatile String newestName;

    /** The panel offers this build: version_check answers 200 while current < code. */
    public static void setNewestBuild(int code, String name) {
        newestName = name;
        newestCode = code;
    }

    /** Reloads data/panel.json, restores its newest build and forgets all acks. */
    public static void reset() {
        data = Stubs.data("panel.json");
        setNewestBuild(data.optInt("version_code"), data.optString("version_name"));
        ACKS.clear();
    }

    /** Notification ids the device has acknowledged. */
    public static Set<Long> acked(String deviceId) { return new TreeSet<>(ACKS.getOrDefault(deviceId, Set.of())); }

    static void handle(HttpExchange ex, String host) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = Stubs.query(ex);
        String device = q.getOrDefault("device_id", ""), current = q.getOrDefault("current", "");
        int code = newestCode;
        switch (path) {
            case "/api/activate.php" -> fail(ex, 404, "code not recognised"); // licence stand-in: no code is ever accepted
            case "/api/push_check.php" -> fail(ex, 403, "device not activated");
            case "/api/notifications_ack.php" -> ack(ex);
            case "/api/notifications.php" -> {
                if (device.isEmpty()) { fail(ex, 400, "device_id missing"); return; }
                Set<Long> seen = ACKS.getOrDefault(device, Set.of());
                JSONArray out = new JSONArray();
                for (JSONObject n : Stubs.objects(data.optJSONArray("notifications"))) if (!seen.contains(n.optLong("id"))) out.put(n);
                Stubs.json(ex, 200, Stubs.obj("ok", true, "notifications", out));
            }
            case "/api/version_check.php" -> {
                if (!current.matches("-?\\d{1,9}")) fail(ex, 400, "current missing");
                else if (Integer.parseInt(current) >= code) Stubs.send(ex, 304, null, new byte[0]);
                else Stubs.json(ex, 200, Stubs.obj("version_code", code, "version_name", newestName, "release_notes", data.opt("release_notes"),
                    "apk_url", "https://" + host + "/downloads/oneapp-" + code + ".apk", "is_mandatory", false));
            }
            default -> {
                if (!path.matches("/downloads/[\\w.-]+\\.apk")) fail(ex, 404, "not found");
                else Stubs.send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(Stubs.file("update.apk")));
            }
        }
    }

    /** POST {"code","device_id","ids":[...]}: remembers the ids as acknowledged by device_id. */
    private static void ack(HttpExchange ex) throws IOException {
        String device;
        List<Long> ids = new ArrayList<>();
        try {
            JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            device = ((String) body.get("device_id")).trim();
            JSONArray a = body.getJSONArray("ids");
            for (int i = 0; i < a.length(); i++) ids.add(Long.parseLong(a.getString(i)));
            if (device.isEmpty()) throw new IllegalArgumentException();
        } catch (RuntimeException | JSONException e) {
            fail(ex, 400, "body must be {code, device_id, ids:[...]}");
            return;
        }
        ACKS.computeIfAbsent(device, k -> ConcurrentHashMap.newKeySet()).addAll(ids);
        Stubs.json(ex, 200, Stubs.obj("ok", true));
    }

    private static void fail(HttpExchange ex, int code, String error) throws IOException {
        Stubs.json(ex, code, Stubs.obj("ok", false, "error", error));
    }
}
