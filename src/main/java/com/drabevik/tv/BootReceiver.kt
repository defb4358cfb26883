package com.drabevik.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Starts the app after boot when the user turned auto-start on in Settings. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Other broadcasts and disabled auto-start return early. A receiver context has no task,
        // so NEW_TASK is required.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED || !Storage.autoStartOnBoot(ctx)) return
        ctx.startActivity(Intent(ctx, ActivationActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
