package com.drabevik.tv

import android.content.Context
import android.util.Log

import java.io.ByteArrayOutputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.chromium.net.CronetEngine
import org.chromium.net.CronetException
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo

import java.nio.ByteBuffer

/**
 * Thin wrapper around a single shared [CronetEngine], with an OkHttp
 * fallback.
 *
 * The request lifecycle is wrapped in a [CompletableFuture] so call sites
 * stay synchronous (read as `Net.get(ctx, url)`); the caller's thread
 * blocks until the response arrives or the timeout passes.
 */
object Net {

    data class Resp(val code: Int, val body: String)
    data class BinResp(val code: Int, val body: ByteArray)

    @Volatile private var engine: CronetEngine? = null

    private val executor = Executors.newCachedThreadPool()

    /**
     * OkHttp fallback client, used when the Cronet request throws, times
     * out or yields no usable status code.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * One engine is shared by all callers; the volatile field plus the lock ensures only one is
     * ever built.
     */
    fun engine(ctx: Context): CronetEngine {
        engine?.let { return it }
        return synchronized(this) {
            engine ?: CronetEngine.Builder(ctx.applicationContext)
                .enableHttp2(true)
                .enableQuic(false)
                .enableBrotli(true)
                .setUserAgent("Mozilla/5.0 (Linux; Android 13; SM-T550) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/119.0.0.0 Safari/537.36")
                .build()
                .also { engine = it }
        }
    }

    /**
     * Perform a GET and decode the body as UTF-8. Returns null when both
     * Cronet and the OkHttp fallback fail.
     */
    fun get(ctx: Context, url: String, timeoutMs: Long = 8_000): Resp? {
        val b = getBytes(ctx, url, timeoutMs) ?: return null
        return Resp(b.code, String(b.body, Charsets.UTF_8))
    }

    /**
     * Same as [get] but returns raw bytes. Tries Cronet first and falls
     * back to OkHttp.
     */
    fun getBytes(ctx: Context, url: String, timeoutMs: Long = 8_000): BinResp? {
        val future = CompletableFuture<BinResp>()
        // Cronet callbacks run on the executor while the caller blocks in future.get, so the
        // buffer is written by callback threads only.
        val buf = ByteArrayOutputStream(32_768)

        val callback = object : UrlRequest.Callback() {
            override fun onRedirectReceived(req: UrlRequest, info: UrlResponseInfo, newUrl: String) {
                req.followRedirect()
            }
            override fun onResponseStarted(req: UrlRequest, info: UrlResponseInfo) {
                // The response body is read only when read is called; each completed read asks for
                // the next chunk into the same direct buffer.
                req.read(ByteBuffer.allocateDirect(32_768))
            }
            override fun onReadCompleted(req: UrlRequest, info: UrlResponseInfo, buffer: ByteBuffer) {
                // Cronet leaves the position after the written bytes, so flip makes them readable
                // and clear readies the buffer for the next read.
                buffer.flip()
                val chunk = ByteArray(buffer.remaining())
                buffer.get(chunk)
                buf.write(chunk)
                buffer.clear()
                req.read(buffer)
            }
            override fun onSucceeded(req: UrlRequest, info: UrlResponseInfo) {
                future.complete(BinResp(info.httpStatusCode, buf.toByteArray()))
            }
            override fun onFailed(req: UrlRequest, info: UrlResponseInfo?, error: CronetException) {
                Log.w("OneApp", "Cronet GET failed for $url: ${error.message}")
                // A failure still completes the future so the caller does not wait for the full
                // timeout; code 0 sends it to the fallback.
                future.complete(BinResp(0, ByteArray(0)))
            }
            override fun onCanceled(req: UrlRequest, info: UrlResponseInfo?) {
                future.complete(BinResp(0, ByteArray(0)))
            }
        }

        // Take the Cronet result only when it carries a real HTTP status.
        val first: BinResp? = try {
            engine(ctx).newUrlRequestBuilder(url, callback, executor).build().start()
            // On timeout this throws and the Cronet request is left running while the OkHttp
            // fallback starts.
            future.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (t: Throwable) {
            Log.w("OneApp", "Cronet GET ${url.take(120)} threw: ${t.message}")
            null
        }
        // Any 2xx–5xx result is returned as is, including errors; only 0 or an exception triggers
        // the fallback.
        if (first != null && first.code in 200..599) return first

        // Fallback: retry the same request through OkHttp.
        val fallback = try {
            val req = Request.Builder()
                .url(url)
                .header("User-Agent",
                    "Mozilla/5.0 (Linux; Android 13; SM-T550) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/119.0.0.0 Safari/537.36")
                .build()
            val call = okHttpClient.newCall(req).apply {
                // The call-wide timeout caps the whole OkHttp exchange at timeoutMs, on top of the
                // client's connect and read limits.
                timeout().timeout(timeoutMs, TimeUnit.MILLISECONDS)
            }
            call.execute().use { r ->
                val bytes = r.body?.bytes() ?: ByteArray(0)
                BinResp(r.code, bytes)
            }
        } catch (t: Throwable) {
            Log.w("OneApp", "OkHttp fallback for ${url.take(120)} also failed: ${t.message}")
            null
        }
        return fallback
    }
}
