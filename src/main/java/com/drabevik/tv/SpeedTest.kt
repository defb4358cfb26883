package com.drabevik.tv

import android.content.Context

/**
 * Measures the throughput to the IPTV server of the stored credentials by
 * timing the download of its live stream list.
 */
object SpeedTest {

    data class Result(val bytes: Long, val millis: Long, val kbps: Double, val mbps: Double)

    /** Blocking; null without credentials or when the download fails. */
    fun run(ctx: Context): Result? {
        val c = currentCreds(ctx) ?: return null
        /**
         * The clock starts before the request, so connect time and server delay count against the
         * measured rate.
         */
        val start = System.nanoTime()
        val r = Net.getBytes(ctx, c.apiUrl("get_live_streams"), 20_000) ?: return null
        if (r.code !in 200..299 || r.body.isEmpty()) return null
        /**
         * The 1 ms floor keeps an instant reply from dividing by zero. Example: 250000 bytes in
         * 500 ms gives 4000 kbps, 4.0 mbps.
         */
        val millis = maxOf(1L, (System.nanoTime() - start) / 1_000_000)
        val kbps = r.body.size * 8.0 / millis
        return Result(r.body.size.toLong(), millis, kbps, kbps / 1000.0)
    }
}
