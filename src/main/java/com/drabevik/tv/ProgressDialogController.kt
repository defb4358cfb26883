package com.drabevik.tv

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Download progress dialog for [InstallApk]. Every call may come from a
 * background thread; the dialog itself is only touched on the main thread.
 */
class ProgressDialogController(private val ctx: Context) {

    private val main = Handler(Looper.getMainLooper())
    private var dialog: AlertDialog? = null

    /**
     * Every method posts to the main looper, so calls run in the order made. Calls before show
     * find no dialog and do nothing.
     */
    fun show(text: String) = main.post {
        dialog = AlertDialog.Builder(ctx)
            .setTitle("Updating")
            .setMessage(text)
            .setCancelable(false)
            .show()
    }

    fun setText(text: String) = main.post { dialog?.setMessage(text) }

    fun updateBytes(done: Long, total: Long) {
        // Example: done 5 242 880, total 10 485 760 gives "5.0 MB of 10.0 MB (50%)". A total of 0
        // or less omits size and percent.
        val mb = done / 1_048_576.0
        setText(
            if (total > 0) "Downloading… %.1f MB of %.1f MB (%d%%)".format(mb, total / 1_048_576.0, done * 100 / total)
            else "Downloading… %.1f MB".format(mb)
        )
    }

    fun fail(text: String) = main.post {
        dialog?.setMessage(text)
        // After a failure, Back can close the dialog.
        dialog?.setCancelable(true)
    }

    fun dismiss() = main.post { dialog?.dismiss() }
}
