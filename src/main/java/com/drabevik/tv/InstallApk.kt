/*
 * Downloads an update APK from a URL into app-private storage, streams it into a PackageInstaller
 * session and commits it. A broadcast receiver registered at runtime reports the result.
 * startDownloadAndInstall does the download on the IO dispatcher, drives a progress dialog, and
 * then calls installViaPackageInstaller. That method writes and commits the session with a
 * PendingIntent whose private action routes results back to the receiver. The OkHttpClient is
 * shared by every call, and every call uses the same file path.
 */
package com.drabevik.tv

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request

/**
 * One-tap OTA: download the APK, write it into a PackageInstaller
 * session, hand off to the system confirmation dialog.
 *
 * Flow
 * ----
 *   1. Show ProgressDialogController
 *   2. GET <url> into <filesDir>/downloads/oneapp-update.apk
 *   3. Open PackageInstaller.Session
 *   4. openWrite → pipe bytes APK-file → session stream → fsync
 *   5. Commit session with a PendingIntent that fires with the install result
 *   6. The receiver fires the system confirmation activity
 *   7. User taps Install
 *   8. onReceive gets STATUS_SUCCESS and shows a toast
 *
 * Failures are logged under the tag OneApp.OTA and shown with the
 * exception's class and message.
 */
object InstallApk {

    /**
     * The commit's callback Intent and the receiver's IntentFilter both use this action, so they
     * must stay equal or results never arrive.
     */
    private const val ACTION_INSTALL_RESULT = "com.drabevik.tv.INSTALL_RESULT"

    // One shared client for the APK download: HTTP/1.1 only, long read
    // timeout, and retries on connection failure set explicitly.
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .protocols(listOf(Protocol.HTTP_1_1))
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Returns at once and does the work in a coroutine. The caller's ctx goes only to the progress
     * dialog, while file and installer work use the application context.
     */
    fun startDownloadAndInstall(ctx: Context, url: String) {
        val app = ctx.applicationContext
        val progress = ProgressDialogController(ctx)
        progress.show("Connecting to update server…")

        // Each call makes its own scope on the main dispatcher, and the whole body runs inside the
        // IO block, including the delay and the dismiss.
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                val downloadDir = File(app.filesDir, "downloads").apply { mkdirs() }
                val apkFile = File(downloadDir, "oneapp-update.apk")
                try {
                    // Removes any file left by an earlier attempt before the new bytes are
                    // written.
                    if (apkFile.exists()) apkFile.delete()
                    Log.i("OneApp.OTA", "Download starting: $url")
                    // execute() blocks until headers arrive, which is why this runs on IO, and use
                    // closes the response body after copying.
                    http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                        if (!resp.isSuccessful) {
                            Log.w("OneApp.OTA", "Download HTTP ${resp.code}")
                            progress.fail("Download failed (HTTP ${resp.code}). Try again.")
                            // Leaves the IO block without installing, so the dialog stays in its
                            // failed state.
                            return@withContext
                        }
                        // contentLength() gives -1 when the server sends no length, so progress
                        // receives -1 as the total.
                        val total = resp.body?.contentLength() ?: -1L
                        val input = resp.body?.byteStream() ?: throw RuntimeException("Empty response body")
                        FileOutputStream(apkFile).use { out ->
                            val buf = ByteArray(64 * 1024)
                            var written = 0L
                            var lastTickMs = 0L
                            while (true) {
                                val n = input.read(buf)
                                // read returns -1 at end of stream, which ends the copy.
                                if (n <= 0) break
                                out.write(buf, 0, n); written += n
                                // Throttle UI redraws to ~4 Hz
                                val nowMs = System.currentTimeMillis()
                                // lastTickMs starts at 0, so the first chunk always updates. With
                                // total = 1,000,000, the chunk that brings written to exactly
                                // 1,000,000 forces an update even inside the 250 ms window, so the
                                // bar ends full.
                                if (nowMs - lastTickMs >= 250 || (total > 0 && written == total)) {
                                    lastTickMs = nowMs
                                    progress.updateBytes(written, total)
                                }
                            }
                        }
                        Log.i("OneApp.OTA", "Download complete: ${apkFile.length()} bytes")
                    }

                    // Reports the file length as both done and total, so a download with unknown
                    // length still ends at 100%.
                    progress.updateBytes(apkFile.length(), apkFile.length())
                    progress.setText("Opening installer — please confirm on screen…")

                    // Returns once the session is committed and does not wait for the install
                    // result.
                    installViaPackageInstaller(app, apkFile)

                    // Fixed 2-second wait, then dismiss; the install result
                    // itself is reported by the receiver.
                    delay(2000)
                    // Runs after two seconds whatever the install outcome, since the result only
                    // reaches the receiver.
                    progress.dismiss()

                } catch (t: Throwable) {
                    // Catches every failure from download, file writing and session setup, and
                    // shows the class name plus at most 80 characters of the message.
                    Log.e("OneApp.OTA", "OTA install failed: ${t.javaClass.simpleName}: ${t.message}", t)
                    progress.fail("Update failed: ${t.javaClass.simpleName} — ${t.message?.take(80) ?: "?"}")
                }
            }
        }
    }

    /**
     * Covers the deprecated getParcelableExtra overload used in the receiver.
     */
    @Suppress("DEPRECATION")
    private fun installViaPackageInstaller(ctx: Context, apk: File) {
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL
        )
        // Ties the session to this app's own package name.
        params.setAppPackageName(ctx.packageName)
        // Size hint; a failure here is ignored.
        try { params.setSize(apk.length()) } catch (_: Throwable) {}

        val sessionId = installer.createSession(params)
        Log.i("OneApp.OTA", "Created install session #$sessionId for ${apk.length()} bytes")

        // The session is closed after commit. fsync runs before the write stream closes so the
        // bytes are persisted before commit.
        installer.openSession(sessionId).use { session ->
            session.openWrite("oneapp_update", 0, apk.length()).use { out ->
                apk.inputStream().use { input -> input.copyTo(out) }
                session.fsync(out)
            }

            // Register a receiver for the install-result callbacks; it stays until the final result.
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) {
                    // A missing status yields -999, which falls to the failure branch and
                    // unregisters.
                    val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
                    val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""
                    Log.i("OneApp.OTA", "Install result: status=$status msg=$msg")
                    when (status) {
                        PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                            // Need to fire the confirm activity that the system gives us.
                            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                            // If the system supplies no confirmation intent, nothing is started
                            // and the receiver stays registered.
                            confirm?.let {
                                // ctx is the application context, and starting an activity from a
                                // non-activity context needs FLAG_ACTIVITY_NEW_TASK.
                                it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                try {
                                    ctx.startActivity(it)
                                    Log.i("OneApp.OTA", "Confirmation activity fired")
                                } catch (t: Throwable) {
                                    Log.e("OneApp.OTA", "Confirmation activity failed: ${t.message}", t)
                                    Toast.makeText(ctx, "Couldn't open install dialog: ${t.message?.take(80)}", Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                        PackageInstaller.STATUS_SUCCESS -> {
                            Toast.makeText(ctx, "Update installed.", Toast.LENGTH_LONG).show()
                        }
                        else -> {
                            Toast.makeText(ctx, "Install failed (code $status): $msg", Toast.LENGTH_LONG).show()
                        }
                    }
                    // Pending-user-action is followed by a final status broadcast, so the receiver
                    // stays until success or failure arrives.
                    if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        try { c.unregisterReceiver(this) } catch (_: Throwable) {}
                    }
                }
            }
            val filter = IntentFilter(ACTION_INSTALL_RESULT)
            // From API 33, receivers registered at runtime must declare export behaviour; this one
            // is not exported.
            if (Build.VERSION.SDK_INT >= 33) {
                ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                ctx.registerReceiver(receiver, filter)
            }

            // Setting the package makes the broadcast explicit to this app.
            val cb = Intent(ACTION_INSTALL_RESULT).apply { setPackage(ctx.packageName) }
            // From API 31 a PendingIntent must declare mutability, and FLAG_MUTABLE lets the
            // installer add its status extras.
            val flags = if (Build.VERSION.SDK_INT >= 31)
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            else
                PendingIntent.FLAG_UPDATE_CURRENT
            // Using sessionId as request code keeps each session's PendingIntent distinct under
            // FLAG_UPDATE_CURRENT.
            val pi = PendingIntent.getBroadcast(ctx, sessionId, cb, flags)
            session.commit(pi.intentSender)
            Log.i("OneApp.OTA", "Install session committed — system confirm dialog should now appear")
        }
    }
}
