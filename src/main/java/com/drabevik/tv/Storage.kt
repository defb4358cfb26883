package com.drabevik.tv

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Tiny key-value store backed by SharedPreferences. Centralises the
 * field names so the activation / push / refresh code paths stay in sync.
 */
internal object Storage {
    private const val FILE = "oneapp_state"

    /**
     * Per-device fingerprint. Generated once on first call and cached in
     * SharedPreferences; later calls return the cached value.
     *
     * The id is "oa_" plus the first 32 hex chars of a SHA-256 over
     * ANDROID_ID (empty if unavailable) and the current time.
     */
    fun deviceId(ctx: Context): String {
        val p = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // A stored empty string counts as missing, so the id is regenerated rather than returned
        // blank.
        p.getString("device_id", null)?.takeIf { it.isNotEmpty() }?.let { return it }
        val raw = Settings.Secure.getString(
            ctx.contentResolver, Settings.Secure.ANDROID_ID
        ) ?: ""
        // The current time is mixed in, so two devices with the same or missing ANDROID_ID still
        // get distinct ids; the id is stable only because it is cached below.
        val fresh = MessageDigest.getInstance("SHA-256")
            .digest("oneapp:$raw:${System.currentTimeMillis()}".toByteArray())
            .joinToString("") { "%02x".format(it) }
            .substring(0, 32)
            .let { "oa_$it" }
        // Written with apply(), so a crash before the write lands lets the next call generate a
        // different id.
        p.edit().putString("device_id", fresh).apply()
        return fresh
    }

    fun saveActivation(ctx: Context, code: String, panel: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putString("activation_code", code)
            .putString("panel_url", panel)
            .apply()
    }

    fun saveIptv(ctx: Context, j: JSONObject, pushSeq: Int) {
        // A missing "iptv" object yields empty server, credentials and m3u_url, which makes
        // hasStreams and currentCreds report nothing usable.
        val iptv = j.optJSONObject("iptv") ?: JSONObject()
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().apply {
            putLong("customer_id", j.optLong("customer_id"))
            putString("customer_name", j.optString("customer_name"))
            putString("status", j.optString("status"))
            // Panel-side expiry — kept as a fallback only. The UI prefers
            // `expiry`, which [XtreamExpiry] populates from the provider's
            // Xtream `player_api.php user_info.exp_date`. If both are empty
            // the UI shows "—".
            putString("panel_expiry", j.optString("expiry"))
            putString("server", iptv.optString("server"))
            putString("iptv_user", iptv.optString("username"))
            putString("iptv_pass", iptv.optString("password"))
            putString("m3u_url", iptv.optString("m3u_url"))
            putString("provider_label", j.optString("provider_label"))
            // push_seq and last_check_ms are written in the same edit as the payload, so they
            // always describe the data saved alongside them.
            putInt("push_seq", pushSeq)
            putLong("last_check_ms", System.currentTimeMillis())
        }.apply()
    }

    /**
     * Effective expiry to display.
     *   * `expiry` (written by the provider probe in [XtreamExpiry]) when set.
     *   * Otherwise the panel-local `panel_expiry`.
     *   * "—" when neither is set.
     */
    fun displayExpiry(ctx: Context): String =
        get(ctx, "expiry").takeIf { it.isNotEmpty() }
            ?: get(ctx, "panel_expiry").ifEmpty { "—" }

    fun get(ctx: Context, key: String, default: String = ""): String =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(key, default) ?: default

    fun getInt(ctx: Context, key: String, default: Int = 0): Int =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt(key, default)

    fun getLong(ctx: Context, key: String, default: Long = 0L): Long =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getLong(key, default)

    fun setInt(ctx: Context, key: String, v: Int) =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putInt(key, v).apply()

    fun setLong(ctx: Context, key: String, v: Long) =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putLong(key, v).apply()

    /**
     * Activation needs a code of exactly 20 characters plus a panel URL; any other code length
     * reads as not activated.
     */
    fun isActivated(ctx: Context): Boolean =
        get(ctx, "activation_code").length == 20 && get(ctx, "panel_url").isNotEmpty()

    fun hasStreams(ctx: Context): Boolean = get(ctx, "m3u_url").isNotEmpty()

    /**
     * Wipe all stored keys so the welcome screen returns on next launch.
     * Keeps the device id so re-enrolling from the same TV keeps its identity.
     */
    fun reset(ctx: Context) {
        val p = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val dev = p.getString("device_id", null)
        // clear() and the re-put are separate apply() calls; both are queued in order, so
        // device_id survives the wipe.
        p.edit().clear().apply()
        // A missing or empty id is not restored; the next deviceId call makes a fresh one.
        if (!dev.isNullOrEmpty()) p.edit().putString("device_id", dev).apply()
    }

    /**
     * Connection profile, stored as a string key. Defaults to "normal".
     */
    fun connectionProfile(ctx: Context): String =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getString("conn_profile", "normal") ?: "normal"

    fun setConnectionProfile(ctx: Context, profile: String) =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putString("conn_profile", profile).apply()

    /**
     * Per-box cap on the maximum video height in pixels.
     * `0` (the default) means no cap.
     */
    fun maxVideoHeight(ctx: Context): Int =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt("max_video_h", 0)

    fun setMaxVideoHeight(ctx: Context, height: Int) =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putInt("max_video_h", height).apply()

    /**
     * Per-device boot-autostart toggle. Default `false`.
     */
    fun autoStartOnBoot(ctx: Context): Boolean =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getBoolean("auto_start_boot", false)

    fun setAutoStartOnBoot(ctx: Context, enabled: Boolean) =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putBoolean("auto_start_boot", enabled).apply()

    /**
     * Per-box text scale multiplier (default 1.0). Applied via
     * [TextSizeWrapper.wrap] — the wrapped context's resources have a
     * modified Configuration (fontScale × this multiplier), so all
     * sp-based text resolves accordingly.
     */
    fun textScale(ctx: Context): Float =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getFloat("text_scale", 1.0f)

    fun setTextScale(ctx: Context, scale: Float) =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putFloat("text_scale", scale).apply()

    // ── Favorites ─────────────────────────────────────────────────────
    // Set of `stream_id` Ints (as strings, since SharedPreferences
    // sets are typed as Set<String>). Insert order is NOT preserved.

    fun favorites(ctx: Context): Set<Int> {
        val raw = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getStringSet("fav_streams", emptySet()) ?: emptySet()
        // Entries that do not parse as Int are dropped silently.
        return raw.mapNotNull { it.toIntOrNull() }.toHashSet()
    }

    fun isFavorite(ctx: Context, streamId: Int): Boolean {
        val raw = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getStringSet("fav_streams", emptySet()) ?: emptySet()
        return raw.contains(streamId.toString())
    }

    /** Returns true if the stream is now favorited, false if removed. */
    fun toggleFavorite(ctx: Context, streamId: Int): Boolean {
        // Stream id 0 is never stored; the call reports not favorited without touching storage.
        if (streamId == 0) return false
        val p = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // The set returned by getStringSet must not be modified, so a copy is edited and written
        // back.
        val cur = HashSet(p.getStringSet("fav_streams", emptySet()) ?: emptySet())
        val key = streamId.toString()
        return if (cur.contains(key)) {
            cur.remove(key)
            p.edit().putStringSet("fav_streams", cur).apply()
            false
        } else {
            cur.add(key)
            p.edit().putStringSet("fav_streams", cur).apply()
            true
        }
    }
}
