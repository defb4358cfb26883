package com.drabevik.tv

import android.content.Context
import android.util.Log
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Direct provider-side expiry refresh. Hits the Xtream `player_api.php`
 * endpoint of the customer's IPTV provider and reads
 * `user_info.exp_date` straight from upstream.
 *
 * [XtreamExpiry.refreshIfDue] is a no-op when less than 12 h since the
 * last successful probe. [XtreamExpiry.refreshNow] skips the gate.
 */
object XtreamExpiry {

    /** 12 h minimum between probes. */
    private const val MIN_PROBE_INTERVAL_MS = 12L * 60 * 60 * 1000L

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /** Throttled — bail if last successful probe < 12 h ago. */
    suspend fun refreshIfDue(ctx: Context) {
        val last = Storage.getLong(ctx, "expiry_last_probe_ms", 0L)
        // Only a successful probe writes the timestamp, so failures retry on the next call instead
        // of waiting 12 h.
        if (System.currentTimeMillis() - last < MIN_PROBE_INTERVAL_MS) return
        refreshNow(ctx)
    }

    /** Force a probe regardless of the throttle window. */
    suspend fun refreshNow(ctx: Context) {
        val server = Storage.get(ctx, "server")
        val user = Storage.get(ctx, "iptv_user")
        val pass = Storage.get(ctx, "iptv_pass")
        // Without full credentials no request is made and the stored expiry stays as it is.
        if (server.isEmpty() || user.isEmpty() || pass.isEmpty()) return

        withContext(Dispatchers.IO) {
            // On a null probe nothing is written, keeping the previous expiry and leaving the
            // throttle window open.
            val newExpiry = probe(server, user, pass) ?: return@withContext
            // Same preferences file as Storage, so displayExpiry reads this key.
            ctx.getSharedPreferences("oneapp_state", Context.MODE_PRIVATE).edit()
                .putString("expiry", newExpiry)
                .putLong("expiry_last_probe_ms", System.currentTimeMillis())
                .apply()
            Log.i("OneApp.Expiry", "provider-probe expiry=$newExpiry (server=$server)")
        }
    }

    /** Returns the yyyy-MM-dd HH:mm:ss UTC string the provider
     *  reported, or null on any error / "no exp_date" case
     *  (malformed response, network failure, missing or non-positive
     *  exp_date). */
    private fun probe(server: String, user: String, pass: String): String? {
        val url = server.trimEnd('/') + "/player_api.php" +
            "?username=" + URLEncoder.encode(user, "UTF-8") +
            "&password=" + URLEncoder.encode(pass, "UTF-8")
        return try {
            val req = Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 13) Chrome/119.0.0.0")
                .build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val body = resp.body?.string() ?: return null
                val ui = JSONObject(body).optJSONObject("user_info") ?: return null
                // Some providers send the literal "null"; it is treated the same as a missing
                // value.
                val raw = ui.optString("exp_date").takeIf { it.isNotEmpty() && it != "null" }
                    ?: return null
                val seconds = raw.toLongOrNull() ?: return null
                if (seconds <= 0) return null
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }.format(Date(seconds * 1000L))
            }
        } catch (t: Throwable) {
            Log.w("OneApp.Expiry", "probe failed: ${t.message}")
            null
        }
    }
}
