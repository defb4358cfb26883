package com.drabevik.tv

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.drabevik.tv.databinding.ActivityActivationBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ActivationActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate only when the device is not yet activated; every other member reads it,
     * so none may run before that assignment.
     */
    private lateinit var b: ActivityActivationBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Returning here skips inflating the layout, the listeners and the update check.
        if (Storage.isActivated(this)) {
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
            return
        }

        b = ActivityActivationBinding.inflate(layoutInflater)
        setContentView(b.root)

        b.activateBtn.setOnClickListener { onActivate() }

        // Auto-format the input: keep digits only (at most 20) and group
        // every 5 digits with a space.
        b.codeInput.addTextChangedListener(object : TextWatcher {
            // s.replace below fires afterTextChanged again; this flag makes that nested call
            // return at once.
            private var editing = false
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, af: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (editing || s == null) return
                // Example: typing "123456" gives "12345 6"; pasting 25 digits keeps the first 20
                // as four groups, 23 characters in all.
                val digits = s.toString().filter { it.isDigit() }.take(20)
                val pretty = digits.chunked(5).joinToString(" ")
                // Once the text is already formatted nothing changes, which ends the cycle and
                // leaves the cursor where the user put it.
                if (pretty == s.toString()) return
                editing = true
                s.replace(0, s.length, pretty)
                // Here b is the activity's binding, because only onTextChanged names its own
                // parameter b. The cursor goes to the end because the whole text was replaced.
                b.codeInput.setSelection(pretty.length)
                editing = false
            }
        })

        // Camera-less devices hide the scan button.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            b.scanQrBtn.visibility = View.GONE
        }
        b.scanQrBtn.setOnClickListener { launchQrScanner() }

        checkForUpdateUnauthenticated()

        // Prefill when launched via oneapp://activate?code=…
        intent?.data?.let { uri ->
            if (uri.scheme == "oneapp" && uri.host == "activate") {
                uri.getQueryParameter("code")
                    ?.takeIf { it.isNotEmpty() }
                    ?.let {
                        b.codeInput.setText(it)
                        // Posting defers activation until onCreate has finished and the watcher
                        // has reformatted the text; onActivate strips the spaces again.
                        b.codeInput.post { onActivate() }
                    }
            }
        }
    }

    /**
     * Registered as a property initializer so the launcher exists before the activity starts, as
     * the Activity Result API requires.
     */
    private val qrLauncher = registerForActivityResult(ScanContract()) { result ->
        val raw = result?.contents ?: return@registerForActivityResult
        // The QR may hold a full oneapp://activate?code=… link; take the code
        // from it, otherwise use the scanned text as is.
        val digitsOnly = try {
            // A plain digit string has no "oneapp" scheme, so it yields null and the raw text is
            // used. A oneapp link with no code parameter also falls back to the whole raw text.
            val uri = Uri.parse(raw)
            if (uri.scheme == "oneapp" && uri.host == "activate") {
                uri.getQueryParameter("code")
            } else null
        } catch (_: Throwable) { null }
            ?: raw
        val normalized = ActivationCode.normalize(digitsOnly)
        // Checked here so a bad scan reports how many digits it found instead of filling the
        // field.
        if (normalized.length != 20) {
            showError("QR didn't contain a valid 20-digit code (got ${normalized.length} digits).")
            return@registerForActivityResult
        }
        b.codeInput.setText(normalized)
        b.codeInput.post { onActivate() }
    }

    private fun launchQrScanner() {
        val opts = ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            setPrompt("Point at the QR code")
            setBeepEnabled(true)
            setOrientationLocked(false)
        }
        qrLauncher.launch(opts)
    }

    private fun checkForUpdateUnauthenticated() {
        // Hit the first available panel directly so this works pre-activation.
        val panel = PanelDirectory.all().firstOrNull() ?: return
        val baseUrl = panel.baseUrl ?: return
        // lifecycleScope cancels this work if the activity is destroyed before the response
        // arrives.
        lifecycleScope.launch {
            val deviceId = Storage.deviceId(this@ActivationActivity)
            val res = withContext(Dispatchers.IO) {
                ApiClient.versionCheck(
                    baseUrl = baseUrl,
                    buildNumber = BuildConfig.VERSION_CODE,
                    deviceId = deviceId
                )
            }
            if (res is ApiClient.Result.Ok) {
                val data = res.data
                // A 304 status inside the payload is treated as "no update", so no dialog is
                // shown.
                if (data.optInt("_status", 0) == 304) return@launch
                val url = data.optString("apk_url").takeIf { it.isNotEmpty() } ?: return@launch
                val name = data.optString("version_name", "?")
                // Either flag makes the update mandatory. The dialog then cannot be dismissed, and
                // its negative button closes this screen.
                val mandatory = data.optBoolean("is_mandatory", false) ||
                    data.optBoolean("must_upgrade", false)
                // Example: 500 characters of notes show only the first 280; empty notes use the
                // fixed message.
                val notes = data.optString("release_notes").take(280).ifEmpty {
                    "A newer version of OneApp TV is available. Install it before activating."
                }
                val suffix = if (mandatory) "\n\nThis update is required." else ""
                AlertDialog.Builder(this@ActivationActivity)
                    .setTitle("Update available: v$name")
                    .setMessage(notes + suffix)
                    .setPositiveButton("Install") { _, _ -> InstallApk.startDownloadAndInstall(this@ActivationActivity, url) }
                    .setNegativeButton(if (mandatory) "Quit" else "Later") { _, _ ->
                        if (mandatory) finish()
                    }
                    .setCancelable(!mandatory)
                    .show()
            }
        }
    }

    /**
     * The checks run in order (length, parse, panel lookup), and each failure returns before any
     * network call.
     */
    private fun onActivate() {
        val code = ActivationCode.normalize(b.codeInput.text.toString())
        // Clears any earlier message so a stale error does not stay next to a new attempt.
        b.errorMsg.visibility = View.GONE

        if (code.length != 20) {
            showError(getString(R.string.error_invalid_code) + " (need 20 digits, got ${code.length})")
            return
        }
        val parsed = ActivationCode.parse(code)
        if (!parsed.ok) {
            showError(getString(R.string.error_invalid_code) + " [${parsed.reason}]")
            return
        }
        val panel = PanelDirectory.lookup(parsed.urlId)
        if (panel == null) {
            showError(getString(R.string.error_wrong_panel) +
                " (id=${parsed.urlId} — ask support to add this panel to your APK build)")
            return
        }

        // Disabled to block duplicate submissions; both are restored when the request finishes,
        // whatever its outcome.
        b.activateBtn.isEnabled = false
        b.loading.isVisible = true

        CoroutineScope(Dispatchers.Main).launch {
            val deviceId = Storage.deviceId(this@ActivationActivity)
            // The request runs on the IO dispatcher; the code after it resumes on the main thread
            // to touch views.
            val res = withContext(Dispatchers.IO) {
                ApiClient.activate(
                    baseUrl    = panel.baseUrl,
                    activation = code,
                    deviceId   = deviceId,
                    appVersion = "1.0.0"
                )
            }

            b.loading.isVisible = false
            b.activateBtn.isEnabled = true

            when (res) {
                is ApiClient.Result.Ok -> {
                    val data = res.data
                    // An HTTP success whose body lacks ok=true is still a failure; the server's
                    // error text is shown, or "unknown" when it is missing.
                    if (!data.optBoolean("ok")) {
                        showError(data.optString("error", "unknown"))
                        return@launch
                    }
                    // Only after both saves does HomeActivity open, and push_seq defaults to 1
                    // when the response omits it.
                    Storage.saveActivation(this@ActivationActivity, code, panel.baseUrl)
                    Storage.saveIptv(this@ActivationActivity, data, data.optInt("push_seq", 1))
                    // Refresh the local Xtream-account expiry right away; failures are ignored.
                    runCatching { XtreamExpiry.refreshNow(this@ActivationActivity) }
                    startActivity(Intent(this@ActivationActivity, HomeActivity::class.java))
                    finish()
                }
                is ApiClient.Result.HttpError -> {
                    // Only these statuses get specific messages; any other code is shown by its
                    // number.
                    val msg = when (res.code) {
                        400  -> getString(R.string.error_invalid_code)
                        404 -> "Code not recognised on this panel."
                        410 -> getString(R.string.error_wrong_panel)
                        423 -> getString(R.string.error_customer_paused)
                        else -> "Server error (${res.code})."
                    }
                    showError(msg)
                }
                is ApiClient.Result.NetworkError -> {
                    val emsg = res.cause.message
                    // Shows "?" when the exception carries no message.
                    showError(getString(R.string.error_network) + " (${emsg ?: "?"})")
                }
            }
        }
    }

    /**
     * Errors stay visible until onActivate hides them on the next attempt.
     */
    private fun showError(msg: String) {
        b.errorMsg.text = msg
        b.errorMsg.visibility = View.VISIBLE
    }
}
