/*
 * Holds the panel, code and device id so that a notifications request to ApiClient runs only when
 * invoked.
 */
package com.drabevik.tv

import org.json.JSONObject

class NotificationsCheck(private val panel: String, private val code: String, private val devId: String) : suspend () -> ApiClient.Result<JSONObject> {
    override suspend fun invoke(): ApiClient.Result<JSONObject> {
        return ApiClient.notifications(panel, code, devId)
    }
}
