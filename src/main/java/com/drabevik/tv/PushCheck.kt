/*
 * File-private suspend function that runs a push check through ApiClient only when invoked,
 * passing the given pushSeq and the fixed string "1.0.0".
 */
package com.drabevik.tv

import org.json.JSONObject

private class PushCheck(private val panel: String, private val code: String, private val devId: String, private val pushSeq: Int) : suspend () -> ApiClient.Result<JSONObject> {
    override suspend fun invoke(): ApiClient.Result<JSONObject> {
        return ApiClient.pushCheck(panel, code, devId, pushSeq, "1.0.0")
    }
}
