package com.drabevik.tv

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.drabevik.tv.databinding.ActivityHomeBinding
import com.drabevik.tv.databinding.ItemHomeTileBinding
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Home — pure navigation. Three big tiles (Live / VOD / Series) plus
 * header buttons for a manual refresh and Settings.
 */
class HomeActivity : AppCompatActivity() {

    private lateinit var b: ActivityHomeBinding

    // Guard so `onResume` only runs the notification poll and expiry
    // refresh once for this activity instance.
    private var alreadyPolledThisSession = false

    override fun attachBaseContext(newBase: Context) {
        // Wrapping here applies the text-size setting before any layout is inflated.
        super.attachBaseContext(TextSizeWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!Storage.isActivated(this)) {
            // Finishing removes Home from the back stack, so Back from activation cannot return to
            // an unactivated Home.
            startActivity(Intent(this, ActivationActivity::class.java))
            finish()
            return
        }

        // ── Defensive LoadingActivity gate ────────────────────────────
        // If creds exist but the disk cache has no fresh snapshot, Home
        // would have no content yet, so route back to LoadingActivity.
        if (currentCreds(this) != null && (!DataCache.hasAnyData(this) || !DataCache.isFresh(this))) {
            // finish() inside onCreate skips onStart and onResume, and returning here keeps the
            // lateinit binding uninitialized, so onResume never reads it.
            startActivity(Intent(this, LoadingActivity::class.java))
            finish()
            return
        }

        b = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(b.root)

        // ── Eager background init ────────────────────────────────────
        // Load the live catalog on a low-priority background thread so
        // the first Live TV open doesn't have to wait for it.
        Thread({
            try {
                // NORM_PRIORITY - 2 is 3, above MIN_PRIORITY (1), so the warmup runs at priority 3
                // and yields to the UI thread.
                Thread.currentThread().priority =
                    maxOf(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 2)
                val creds = currentCreds(applicationContext)
                // With credentials the built catalog is loaded, otherwise the plain catalog.
                if (creds != null) LiveCatalog.loadBuilt(applicationContext, creds)
                else LiveCatalog.load(applicationContext)
            } catch (_: Throwable) { /* never crash on warmup */ }
        }, "CatalogWarm").start()

        // ── Stream-pipeline prewarm ───────────────────────────────
        // After 1.5 s, touch the HTTP engine and media cache singletons
        // on a low-priority background thread so the first play doesn't
        // pay their first-touch init cost.
        b.root.postDelayed({
            Thread({
                try {
                    Thread.currentThread().priority =
                        maxOf(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 2)
                    Net.engine(applicationContext)
                    MediaCache.get(applicationContext)
                } catch (_: Throwable) { /* never crash on warmup */ }
            }, "PlaybackWarm").start()
        }, 1500)

        val expiry = Storage.displayExpiry(this)
        // Shows at most the first 10 characters of the stored expiry; shorter values are shown
        // whole.
        b.expiryText.text = "Subscription expires: ${expiry.take(10)}"

        // Header wiring:
        //   • Refresh button     → re-fetch credentials and reload
        //     everything through LoadingActivity.
        //   • Player ID badge    → info only (last 8 chars of the
        //     device id, upper-cased).
        //   • Settings button    → SettingsActivity.
        b.headerRefresh.setOnClickListener { runManualRefresh() }
        // takeLast returns the whole id if it is shorter than 8 characters; Locale.ROOT keeps
        // upper-casing the same on every device locale.
        val shortId = Storage.deviceId(this).takeLast(8).uppercase(Locale.ROOT)
        b.headerPlayerId.text = "ID · $shortId"
        b.headerSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // ── Three primary navigation tiles ───────────────────────────
        addTile(0, "Live TV",  "Browse channels by category", "📺") {
            startActivity(Intent(this, LiveTvActivity::class.java))
        }
        addTile(1, "Movies",   "On-demand library — VOD",     "🎬") {
            startActivity(Intent(this, VodActivity::class.java))
        }
        addTile(2, "Series",   "TV shows + episodes",          "🎭") {
            startActivity(Intent(this, SeriesActivity::class.java))
        }
        b.tilesGrid.requestFocus()

        // ── Background updater check (silent if already on latest) ───
        // Delayed by 8 s, together with the background EPG refresh.
        b.root.postDelayed({
            // Runs 8 s after creation so update checks and EPG work stay clear of the first screen
            // paint.
            checkForUpdatesSilently()
            EpgEnricher.runBackgroundRefresh(this@HomeActivity)
        }, 8_000L)
    }

    override fun onResume() {
        super.onResume()
        // Poll notifications and refresh the account expiry once per
        // activity instance.
        if (alreadyPolledThisSession) return
        alreadyPolledThisSession = true
        // lifecycleScope cancels this block when the activity is destroyed, so later writes to the
        // binding stop with it.
        lifecycleScope.launch {
            // Wrapped in runCatching so a failing poll does not skip the expiry refresh below.
            runCatching { NotificationsPoller.pollOnce(this@HomeActivity, b.notifContainer) }
            if (Storage.get(this@HomeActivity, "expiry").isNotEmpty()) {
                runCatching { XtreamExpiry.refreshIfDue(this@HomeActivity) }
            } else {
                // No expiry stored yet — fetch right away so the
                // expiry line gets populated.
                runCatching { XtreamExpiry.refreshNow(this@HomeActivity) }
            }
            // Repaint the expiry text with whatever the refresh stored.
            val expiry = Storage.displayExpiry(this@HomeActivity)
            b.expiryText.text = "Subscription expires: ${expiry.take(10)}"
        }
    }

    private fun checkForUpdatesSilently() {
        val url = Storage.get(this, "panel_url")
        if (url.isEmpty()) return
        val did = Storage.deviceId(this)
        // This scope is not tied to the activity lifecycle, so the request can outlive the
        // activity; the finishing/destroyed check below is what keeps the dialog off a dead
        // window.
        CoroutineScope(Dispatchers.Main).launch {
            val r = withContext(Dispatchers.IO) {
                ApiClient.versionCheck(url, BuildConfig.VERSION_CODE, did)
            }
            // On 304 (no newer version) or without an apk_url there is
            // nothing to offer.
            if (r is ApiClient.Result.Ok) {
                val j = r.data
                // A missing _status reads as 0, so only an explicit 304 or a missing apk_url ends
                // the check.
                if (j.optInt("_status", 0) == 304 || !j.has("apk_url")) return@launch
                val newName = j.optString("version_name", "?")
                // Clamp the release notes to 280 chars for the dialog body.
                val notes = j.optString("release_notes").take(280).let { if (it.isBlank()) "Bug fixes and improvements." else it }
                val apkUrl = j.optString("apk_url")
                // Don't present a dialog if the Activity is already
                // finishing or destroyed while the request was running.
                if (this@HomeActivity.isFinishing || this@HomeActivity.isDestroyed) {
                    Log.w("OneApp", "Update dialog suppressed — Activity gone")
                    return@launch
                }
                try {
                    AlertDialog.Builder(this@HomeActivity)
                        .setTitle("Update available — v$newName")
                        .setMessage("$notes\n\nYour activation, IPTV credentials, favorites and Player ID will be preserved.")
                        .setNegativeButton("Later", null)
                        .setPositiveButton("Install now") { _, _ -> InstallApk.startDownloadAndInstall(this@HomeActivity, apkUrl) }
                        .show()
                } catch (e: Throwable) {
                    // show() can still throw if the window goes away between the check and the
                    // call; the failure is logged and not rethrown.
                    Log.e("OneApp", "Update dialog show() failed: ${e.message}", e)
                }
            }
            // Errors are intentionally silenced — no Home-screen banner.
        }
    }

    private fun addTile(
        index: Int,
        title: String,
        subtitle: String,
        glyph: String,
        action: () -> Unit
    ) {
        val tileBinding = ItemHomeTileBinding.inflate(
            LayoutInflater.from(this), b.tilesGrid, false
        )
        tileBinding.tileGlyph.text = glyph
        tileBinding.tileTitle.text = title
        tileBinding.tileSubtitle.text = subtitle
        tileBinding.root.setOnClickListener { action() }
        // Tiles are D-pad focusable; the first one takes focus.
        tileBinding.root.isFocusable = true
        // Touch taps click directly without first moving focus; focus only matters for D-pad
        // navigation.
        tileBinding.root.isFocusableInTouchMode = false
        if (index == 0) tileBinding.root.requestFocus()
        b.tilesGrid.addView(tileBinding.root)
    }

    /**
     * Header Refresh — user-triggered credentials + data re-fetch.
     *
     *   1. Push-check against the panel so the newest IPTV
     *      credentials are stored.
     *   2. [DataCache.clear] wipes the cached snapshots so the next
     *      Loading screen fetches fresh data.
     *
     * Then the in-memory catalog is invalidated and the user is routed
     * back to LoadingActivity.
     */
    private fun runManualRefresh() {
        Toast.makeText(this, "Refreshing — fetching latest credentials…", Toast.LENGTH_SHORT).show()
        CoroutineScope(Dispatchers.Main).launch {
            val ctx = this@HomeActivity
            val panel = Storage.get(ctx, "panel_url")
            val code = Storage.get(ctx, "activation_code")
            val did = Storage.deviceId(ctx)
            // Step 1: best-effort push-check. Failure is silent.
            if (panel.isNotEmpty() && code.isNotEmpty()) {
                // A missing counter starts at 0; if the response lacks push_seq, the stored value
                // becomes seq + 1, e.g. 0 becomes 1.
                val seq = Storage.getInt(ctx, "push_seq", 0)
                val push = withContext(Dispatchers.IO) {
                    ApiClient.pushCheck(panel, code, did, seq, "1.0.0")
                }
                if (push is ApiClient.Result.Ok && push.data.optBoolean("ok")) {
                    Storage.saveIptv(ctx, push.data, push.data.optInt("push_seq", seq + 1))
                }
            }
            // Step 2: wipe caches so the next load fetches fresh data.
            withContext(Dispatchers.IO) {
                // Cache clearing touches disk, so it runs on the IO dispatcher instead of the main
                // thread.
                DataCache.clear(ctx)
            }
            // Reset the in-memory catalog too.
            LiveCatalog.invalidate()
            // Force a clean re-load through Loading.
            startActivity(Intent(ctx, LoadingActivity::class.java))
            // Home finishes so LoadingActivity leads to a fresh Home instead of returning to this
            // one.
            finish()
        }
    }
}
