package com.drabevik.tv

import android.app.Activity
import android.view.ViewGroup
import com.drabevik.tv.databinding.ViewNotificationToastBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches the panel's notifications for this device once, shows each as a
 * dismissable toast in the given container and acknowledges the shown ids,
 * so the panel does not send them again.
 */
object NotificationsPoller {

    suspend fun pollOnce(activity: Activity, container: ViewGroup) {
        val panel = Storage.get(activity, "panel_url")
        val code = Storage.get(activity, "activation_code")
        // Not activated yet, so there is no panel to ask.
        if (panel.isEmpty() || code.isEmpty()) return
        val deviceId = Storage.deviceId(activity)
        val r = withContext(Dispatchers.IO) { NotificationsCheck(panel, code, deviceId).invoke() }
        // Any non-Ok result or a missing array ends the poll, showing and acknowledging nothing.
        val list = (r as? ApiClient.Result.Ok)?.data?.optJSONArray("notifications") ?: return
        val shown = ArrayList<Long>()
        for (i in 0 until list.length()) {
            val n = list.optJSONObject(i) ?: continue
            val toast = ViewNotificationToastBinding.inflate(activity.layoutInflater, container, false)
            toast.notifTitle.text = n.optString("title")
            toast.notifBody.text = n.optString("body")
            toast.notifDismiss.setOnClickListener { container.removeView(toast.root) }
            container.addView(toast.root)
            // A notification without an id is acknowledged as 0.
            shown += n.optLong("id")
        }
        // Only ids already added to the screen are acknowledged, and only when there is at least
        // one.
        if (shown.isNotEmpty()) withContext(Dispatchers.IO) { ApiClient.ack(panel, code, deviceId, shown) }
    }
}
