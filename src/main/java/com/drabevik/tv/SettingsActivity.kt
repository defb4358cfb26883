/*
 * Shows the settings screen of the TV app and runs its actions. onCreate fills the bound views
 * from values held in Storage, then wires each button to a dialog or an action. The preference
 * pickers for connection profile, max quality, text size and auto-start each read the stored
 * value, preselect it, and write the new choice back through Storage. Only the text-size picker
 * recreates the activity, and attachBaseContext then applies the saved scale. The refresh,
 * update-check and speed-test actions do their network work on Dispatchers.IO and show results on
 * the main thread; refresh and sign-out hand off to another activity and close this screen.
 */
package com.drabevik.tv

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.drabevik.tv.databinding.ActivitySettingsBinding
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsActivity : AppCompatActivity() {
    /**
     * Set in onCreate before any listener is attached; every listener and helper reads views
     * through it, so none of them may run earlier.
     */
    private lateinit var b: ActivitySettingsBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(b.root)

        // Read once and reused by the short device label and the support dialog; the refresh
        // listener reads it again when tapped.
        val deviceId = Storage.deviceId(this)
        val expiry = Storage.displayExpiry(this)
        val iptvUser = Storage.get(this, "iptv_user", "")

        b.infoExpiry.text = expiry
        // An empty stored IPTV username shows a dash instead of a blank field.
        b.infoServer.text = if (iptvUser.isNotEmpty()) iptvUser else "—"
        // The panel field is intentionally left blank.
        b.infoPanel.text = ""
        // Only the last eight characters are shown, upper-cased. For example, an id ending in
        // "c3d4e5f6" shows "C3D4E5F6", and an id shorter than eight characters is shown whole.
        b.infoDevice.text = deviceId.takeLast(8).uppercase()
        // Human-readable version on the Settings home screen.
        b.infoVersion.text = "OneApp TV v1.0.92 (93)"
        // User-friendly connection-profile label.
        b.infoConnection.text = when (Storage.connectionProfile(this)) {
            "extreme" -> "🐢 Very poor"
            "slow"    -> "🛡️ Slow / unstable"
            "fast"    -> "🚀 Fast"
            else      -> "⚖️ Normal"
        }

        // Storage.reset runs before ActivationActivity starts, so the new screen sees the cleared
        // state. finishAffinity then closes every activity in this task, so back cannot return to
        // a signed-in screen.
        b.btnSignOut.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Reset & sign out?")
                .setMessage("This wipes activation, IPTV credentials, favorites, EPG cache and text-size settings. Your Player ID stays the same. You'll need the 20-digit code to re-activate.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Reset & sign out") { _, _ ->
                    Storage.reset(this)
                    startActivity(Intent(this, ActivationActivity::class.java))
                    finishAffinity()
                }.show()
        }
        // Unlike the info label, which shows only the last eight characters, this dialog shows the
        // full device id.
        b.btnSupport.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Need help?")
                .setMessage("Contact your reseller. Give them your device ID:\n\n$deviceId")
                .setPositiveButton("Close", null)
                .show()
        }
        // Manual refresh: sync credentials with the panel (push check), persist
        // any updated IPTV data, clear the content cache, refresh the expiry
        // state and reload through LoadingActivity.
        b.btnRefresh.setOnClickListener {
            Toast.makeText(this, "Refreshing — fetching latest credentials…", Toast.LENGTH_SHORT).show()
            // This uses a fresh CoroutineScope rather than lifecycleScope, so the job is not tied
            // to this activity's lifecycle and its steps keep running through to the navigation at
            // the end.
            CoroutineScope(Dispatchers.Main).launch {
                val panelUrl = Storage.get(this@SettingsActivity, "panel_url")
                val code = Storage.get(this@SettingsActivity, "activation_code")
                val deviceId = Storage.deviceId(this@SettingsActivity)
                // The push check is skipped when either the panel URL or the activation code is
                // empty. The cache clear, catalog invalidation and reload below still run.
                if (panelUrl.isNotEmpty() && code.isNotEmpty()) {
                    // The last stored push sequence is sent, or 0 when none has been saved yet.
                    val pushSeq = Storage.getInt(this@SettingsActivity, "push_seq", 0)
                    val r = withContext(Dispatchers.IO) {
                        ApiClient.pushCheck(
                            panel = panelUrl,
                            code = code,
                            deviceUid = deviceId,
                            clientPushSeq = pushSeq,
                            appVersion = "1.0.0"
                        )
                    }
                    // Credentials are saved only for an Ok result whose body has "ok" true; any
                    // other outcome leaves the stored IPTV data as it was. The stored sequence is
                    // the server's push_seq, falling back to local plus one. For example, with
                    // local 4 and no push_seq in the response, 5 is stored.
                    if (r is ApiClient.Result.Ok && r.data.optBoolean("ok", false)) {
                        Storage.saveIptv(this@SettingsActivity, r.data, r.data.optInt("push_seq", pushSeq + 1))
                    }
                }
                // The cache is cleared on the IO dispatcher, and the coroutine waits for it to
                // finish before the catalog is invalidated and LoadingActivity starts, so the
                // reload cannot read stale cached content.
                withContext(Dispatchers.IO) {
                    DataCache.clear(this@SettingsActivity)
                }
                LiveCatalog.invalidate()
                // Failures of the expiry refresh are ignored.
                try { XtreamExpiry.refreshNow(this@SettingsActivity) } catch (_: Throwable) {}
                // This is reached only after the sync, the cache clear and the expiry refresh,
                // whose exceptions are swallowed. finish removes this screen so back does not
                // return to it.
                startActivity(Intent(this@SettingsActivity, LoadingActivity::class.java))
                finish()
            }
        }
        b.btnUpdate.setOnClickListener { checkForUpdates() }
        b.btnSpeedTest.setOnClickListener { runSpeedTest() }
        b.btnTextSize.setOnClickListener { showTextSizeDialog() }
        // Connection profile picker (fast/normal/slow/extreme).
        b.btnConnectionProfile.setOnClickListener { showConnectionProfileDialog() }
        // HLS max output quality picker.
        b.btnMaxQuality.setOnClickListener { showMaxQualityDialog() }
        // Boot-time auto-start toggle.
        renderAutoStartState()
        b.btnAutoStart.setOnClickListener { showAutoStartDialog() }
        b.btnPairDevice.setOnClickListener {
            startActivity(Intent(this, PairDeviceActivity::class.java))
        }
    }

    /**
     * Called once in onCreate and again after each toggle, so the label always matches the stored
     * flag.
     */
    private fun renderAutoStartState() {
        val on = Storage.autoStartOnBoot(this)
        b.btnAutoStartState.text = if (on) "Enabled" else "Disabled"
    }

    private fun showAutoStartDialog() {
        // Captured when the dialog opens. The positive button writes its negation, so the button's
        // text and its action always agree.
        val current = Storage.autoStartOnBoot(this)
        AlertDialog.Builder(this)
            .setTitle("Auto-start on boot")
            .setMessage(
                "When the TV box turns on, automatically launch OneApp TV.\n\n" +
                "Current: ${if (current) "Enabled" else "Disabled"}\n\n" +
                "Note: some Android TV launchers block boot-launch for non-system apps. " +
                "If it doesn't work after a power cycle, the launcher is the cause and " +
                "you'll need to launch manually."
            )
            .setNegativeButton("Cancel", null)
            .setPositiveButton(if (current) "Disable" else "Enable") { _, _ ->
                Storage.setAutoStartOnBoot(this, !current)
                renderAutoStartState()
            }
            .show()
    }

    // Connection-profile picker.
    private fun showConnectionProfileDialog() {
        val options = arrayOf("fast", "normal", "slow", "extreme")
        val labels = arrayOf(
            "🚀 Fast — instant channel change (1 s)\nBest for: fibre / Ethernet / strong Wi-Fi\nRisk: stalls if your ISP slows down even briefly",
            "⚖️ Normal — balanced (2 s) — RECOMMENDED\nBest for: most home connections\nRisk: occasional buffering on bad-ISP days",
            "🛡️ Slow / unstable — strong protection (8 s)\nBest for: ISPs that throttle randomly, peak-hour congestion,\nor you keep seeing 'Buffering…' too often\nCost: channels take 8 s to start playing instead of 2 s",
            "🐢 Very poor connection — maximum protection (15 s)\nBest for: rural / cellular / heavily-throttled lines\nCost: channels take 15 s to start. Once playing, almost no stalls."
        )
        val current = Storage.connectionProfile(this)
        // A missing or unknown stored profile preselects index 1 ("normal"), which matches the
        // else branch of the info label above.
        val selected = options.indexOf(current).takeIf { it >= 0 } ?: 1 // default 1 = normal
        AlertDialog.Builder(this)
            .setTitle("Connection profile")
            .setSingleChoiceItems(labels, selected) { dialog, which ->
                Storage.setConnectionProfile(this, options[which])
                // The choice is saved on tap with no separate confirm step. The dialog closes and
                // a toast tells the user to reopen the content.
                dialog.dismiss()
                Toast.makeText(
                    this,
                    "Profile saved. Re-open the channel/movie for the new buffer to take effect.",
                    Toast.LENGTH_LONG
                ).show()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // HLS max output quality picker. 0 = auto.
    private fun showMaxQualityDialog() {
        // The entries line up with the labels by index, and 0 means no limit ("Auto").
        val options = intArrayOf(0, 2160, 1080, 720, 480, 360)
        val labels = arrayOf(
            "Auto — let the player pick (recommended)",
            "4K UHD (2160p) — needs ~25 Mbps",
            "1080p HD — needs ~10 Mbps",
            "720p HD — needs ~5 Mbps  (good for slow ISPs)",
            "480p SD — needs ~2 Mbps  (almost any line)",
            "360p — lowest, very forgiving"
        )
        val current = Storage.maxVideoHeight(this)
        // A stored height that is not in the list preselects index 0, Auto. For example, 540 shows
        // Auto as selected, but the stored value stays 540 until the user picks an entry.
        val selected = options.indexOf(current).coerceAtLeast(0)
        AlertDialog.Builder(this)
            .setTitle("Max video quality (HLS streams only)")
            .setSingleChoiceItems(labels, selected) { dialog, which ->
                Storage.setMaxVideoHeight(this, options[which])
                // The toast shows only the text before " —", for example "720p HD" for the 720
                // entry.
                dialog.dismiss()
                Toast.makeText(
                    this,
                    "Saved: ${labels[which].substringBefore(" —")}",
                    Toast.LENGTH_SHORT
                ).show()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // Speed test that helps clients tell whether their connection is the problem.
    private fun runSpeedTest() {
        Toast.makeText(this, "Running speed test…", Toast.LENGTH_SHORT).show()
        // lifecycleScope cancels the test if the activity is destroyed while it is still running.
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { SpeedTest.run(this@SettingsActivity) }
            // A null result is the only failure case handled here, and it is reported as an
            // unreachable panel.
            if (result == null) {
                AlertDialog.Builder(this@SettingsActivity)
                    .setTitle("Speed test")
                    .setMessage("Couldn't reach the panel — either there's no IPTV subscription configured, or the network is down.")
                    .setPositiveButton("Close", null)
                    .show()
                return@launch
            }
            // The thresholds are checked from the top and the first match wins. For example, 7.3
            // Mbps fails the 25 and 10 checks and passes the 5 check, giving "OK — 720p stable".
            val verdict = when {
                result.mbps >= 25.0 -> "Excellent — 4K UHD ready"
                result.mbps >= 10.0 -> "Good — 1080p HD ready"
                result.mbps >= 5.0  -> "OK — 720p stable"
                result.mbps >= 2.0  -> "Marginal — SD only, expect occasional buffering"
                else                -> "Poor — IPTV will struggle. Move closer to the router or use Ethernet"
            }
            // Throughput is shown in Mbps with one decimal when it is at least 1, otherwise as
            // whole kbps. Payload KB uses integer division, so 1,572,864 bytes shows as 1536 KB.
            AlertDialog.Builder(this@SettingsActivity)
                .setTitle("Speed test result")
                .setMessage(
                    "📡 Throughput: ${if (result.mbps >= 1.0) "%.1f Mbps".format(result.mbps) else "%.0f kbps".format(result.kbps)}\n" +
                    "⏱ Time: ${result.millis} ms\n" +
                    "📦 Payload: ${result.bytes / 1024} KB\n\n" +
                    verdict
                )
                .setPositiveButton("Close", null)
                .show()
        }
    }

    private fun showTextSizeDialog() {
        val options = arrayOf("Small (90%)", "Normal (100%)", "Large (115%)", "Extra Large (135%)", "Huge (160%)")
        // These scale factors line up with the option labels by index.
        val values = floatArrayOf(0.90f, 1.00f, 1.15f, 1.35f, 1.60f)
        val current = Storage.textScale(this)
        // The stored float is matched within a 0.01 tolerance rather than by exact equality, so
        // 1.149 selects Large. No match preselects index 1, Normal.
        val selected = values.indexOfFirst { abs(it - current) < 0.01f }.takeIf { it >= 0 } ?: 1
        AlertDialog.Builder(this)
            .setTitle("Text size")
            .setSingleChoiceItems(options, selected) { dialog, which ->
                Storage.setTextScale(this, values[which])
                // The scale is saved before recreate, so the rebuilt activity's attachBaseContext
                // reads the new value.
                dialog.dismiss()
                Toast.makeText(this, "Text size updated. Reloading…", Toast.LENGTH_SHORT).show()
                // Recreate so the new scale is applied to the existing Settings
                // screen without a manual back-press.
                recreate()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // Propagate the saved text-scale to this activity.
    override fun attachBaseContext(newBase: Context) {
        // Wrapping happens when the context is attached, which is why recreate() is enough to
        // apply a new text scale to this screen.
        super.attachBaseContext(TextSizeWrapper.wrap(newBase))
    }

    private fun checkForUpdates() {
        val panelUrl = Storage.get(this, "panel_url")
        // Without a panel URL there is nowhere to send the check, so the method returns before
        // launching any coroutine.
        if (panelUrl.isEmpty()) {
            Toast.makeText(this, "Activate the app first to check for updates.", Toast.LENGTH_LONG).show()
            return
        }
        val deviceUid = Storage.deviceId(this)
        Toast.makeText(this, "Checking for updates…", Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) {
                // The build's version code is sent with the device id; the response decides
                // whether an update is offered.
                ApiClient.versionCheck(panelUrl, BuildConfig.VERSION_CODE, deviceUid)
            }
            when (r) {
                is ApiClient.Result.Ok -> {
                    val d = r.data
                    val status = d.optInt("_status", 0)
                    // Either condition on its own counts as up to date: HTTP 304 noted in
                    // "_status", or no apk_url to download.
                    if (status == 304 || !d.has("apk_url")) {
                        AlertDialog.Builder(this@SettingsActivity)
                            .setTitle("Up to date")
                            .setMessage("You're on OneApp TV v1.0.92 — that's the latest version.")
                            .setPositiveButton("Close", null)
                            .show()
                        return@launch
                    }
                    val newName = d.optString("version_name", "?")
                    // Release notes are cut to 400 characters. Blank notes are replaced by a
                    // default prompt in the message below.
                    val notes = d.optString("release_notes").take(400)
                    val apkUrl = d.optString("apk_url")
                    // Either flag makes the update mandatory. A mandatory update gives a dialog
                    // that cannot be cancelled and has no "Later" button, so Install is the only
                    // button.
                    val mandatory = d.optBoolean("is_mandatory", false) || d.optBoolean("must_upgrade", false)
                    AlertDialog.Builder(this@SettingsActivity)
                        .setTitle("Update available: v$newName")
                        .setMessage("${notes.ifBlank { "Tap Install to download and install." }}\n\nYour login, favorites, and cached channels will be preserved.")
                        .setCancelable(!mandatory)
                        .setNegativeButton(if (mandatory) null else "Later", null)
                        .setPositiveButton("Install") { _, _ ->
                            Toast.makeText(this@SettingsActivity, "Downloading update…", Toast.LENGTH_LONG).show()
                            // Hands the apk_url from the response to InstallApk; the dialog closes
                            // as usual after the button is tapped.
                            InstallApk.startDownloadAndInstall(this@SettingsActivity, apkUrl)
                        }
                        .show()
                }
                is ApiClient.Result.HttpError -> {
                    // Shows the HTTP status code carried by the error result.
                    Toast.makeText(this@SettingsActivity, "Update check failed (HTTP ${r.code}).", Toast.LENGTH_LONG).show()
                }
                is ApiClient.Result.NetworkError -> {
                    // The message comes from the error's cause when one is present.
                    Toast.makeText(this@SettingsActivity, "Update check failed: ${r.cause?.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
