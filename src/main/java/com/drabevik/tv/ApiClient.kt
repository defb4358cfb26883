/*
 * Wraps blocking OkHttp calls to the panel's PHP endpoints and returns a Result for every outcome
 * instead of throwing. Each public method builds its URL with q and goes through get or post. Both
 * share one client, whose DNS resolver falls back to a per-host IP list when the system lookup
 * fails.
 */
package com.drabevik.tv

import android.util.Log
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP-Zugriff auf die Portal-APIs. Alle Aufrufe liefern ein [Result].
 */
object ApiClient {

    /**
     * Hinterlegte IPs je Host, falls die DNS-Auflösung scheitert.
     */
    private val PANEL_FALLBACK_IPS: Map<String, List<String>> = mapOf(
        "panel.example" to listOf("", "")
    )

    /**
     * System-DNS; schlägt es fehl, werden die IPs aus
     * [PANEL_FALLBACK_IPS] verwendet.
     */
    private val resilientDns: Dns = object : Dns {
        // Only UnknownHostException triggers the fallback, and hosts are matched in lowercase. A
        // host without an entry rethrows the original exception, so OkHttp sees the normal
        // failure.
        override fun lookup(hostname: String): List<InetAddress> {
            return try {
                Dns.SYSTEM.lookup(hostname)
            } catch (e: UnknownHostException) {
                val fallback = PANEL_FALLBACK_IPS[hostname.lowercase()] ?: throw e
                Log.w("OneApp.ApiClient", "DNS lookup failed for $hostname (likely VPN-DNS issue) — using hardcoded fallback IPs")
                fallback.map { ip -> InetAddress.getByName(ip) }
            }
        }
    }

    /**
     * HttpError keeps the raw response body, which may be null. NetworkError covers connection
     * failures, timeouts and JSON parse errors alike.
     */
    sealed class Result<out T> {
        data class Ok<T>(val data: T) : Result<T>()
        data class HttpError(val code: Int, val body: String?) : Result<Nothing>()
        data class NetworkError(val cause: Throwable) : Result<Nothing>()
    }

    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .dns(resilientDns)
        .build()

    private fun get(url: String): Result<JSONObject> = try {
        val req = Request.Builder().url(url.toHttpUrl()).get().build()
        // execute() blocks the calling thread until a response arrives or a timeout fires. use
        // closes the response after the body has been read.
        http.newCall(req).execute().use { resp ->
            val body = resp.body?.string()
            when {
                // 304 is checked first because isSuccessful covers only 2xx. Callers get an object
                // holding just _status = 304.
                resp.code == 304 -> Result.Ok(JSONObject().put("_status", 304))
                // An empty body parses as an empty object. A non-JSON body throws, and the catch
                // turns that into NetworkError.
                resp.isSuccessful -> Result.Ok(JSONObject(body ?: "{}"))
                else -> Result.HttpError(resp.code, body)
            }
        }
    } catch (e: Throwable) {
        Result.NetworkError(e)
    }

    private fun post(url: String, body: String): Result<JSONObject> = try {
        val req = Request.Builder()
            .url(url.toHttpUrl())
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        http.newCall(req).execute().use { resp ->
            val resBody = resp.body?.string()
            // Unlike get, there is no 304 case here, so that status is reported as HttpError.
            if (resp.isSuccessful) Result.Ok(JSONObject(resBody ?: "{}"))
            else Result.HttpError(resp.code, resBody)
        }
    } catch (e: Throwable) {
        Result.NetworkError(e)
    }

    /**
     * Appends path to panel and URL-encodes only the values (form encoding, so a space becomes +);
     * keys are used as given. With no pairs, no '?' is added. For example, q(panel, "/x", "a" to
     * "b c") gives panel + "/x?a=b+c".
     */
    private fun q(panel: String, path: String, vararg kv: Pair<String, String>): String {
        val sb = StringBuilder(panel.trimEnd(*charArrayOf()))
        sb.append(path)
        if (kv.isNotEmpty()) sb.append('?')
        sb.append(kv.joinToString("&") { (k, v) ->
            "${k}=${java.net.URLEncoder.encode(v, "UTF-8")}"
        })
        return sb.toString()
    }

    /** GET /api/activate.php */
    fun activate(baseUrl: String, activation: String, deviceId: String, appVersion: String) =
        get(q(baseUrl, "/api/activate.php", "code" to activation, "device_id" to deviceId, "" to appVersion))

    /** GET /api/push_check.php */
    fun pushCheck(panel: String, code: String, deviceUid: String, clientPushSeq: Int, appVersion: String) =
        get(q(panel, "/api/push_check.php", "code" to code, "device_id" to deviceUid, "push_seq" to clientPushSeq.toString(), "" to appVersion))

    /** GET /api/notifications.php */
    fun notifications(panel: String, code: String, deviceId: String) =
        get(q(panel, "/api/notifications.php", "code" to code, "device_id" to deviceId))

    /** Bestätigt Benachrichtigungen per POST. */
    fun ack(panel: String, code: String, deviceId: String, ids: List<Long>): Result<JSONObject> {
        // The ids travel as a JSON array in the POST body, so the URL carries no query string.
        val body = JSONObject()
            .put("code", code)
            .put("device_id", deviceId)
            .put("ids", JSONArray(ids))
            .toString()
        return post(q(panel, "/api/notifications_ack.php"), body)
    }

    /** GET /api/version_check.php */
    fun versionCheck(baseUrl: String, buildNumber: Int, deviceId: String) =
        get(q(baseUrl, "/api/version_check.php", "current" to buildNumber.toString(), "device_id" to deviceId))
}
