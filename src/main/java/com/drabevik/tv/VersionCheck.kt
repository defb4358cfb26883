/*
 * File-private suspend function that runs a version check through ApiClient, sending the fixed
 * number 93 with the panel and device id.
 */
package com.drabevik.tv

import org.json.JSONObject

private class VersionCheck(private val panel: String, private val devId: String) : suspend () -> ApiClient.Result<JSONObject> {
    override suspend fun invoke(): ApiClient.Result<JSONObject> {
        return ApiClient.versionCheck(panel, 93, devId)
    }
}
