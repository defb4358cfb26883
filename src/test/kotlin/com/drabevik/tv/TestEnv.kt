package com.drabevik.tv

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import stubs.PanelStub
import stubs.Stubs

/** Shared test set-up: the stand-ins, an activated device, and waiting on background work. */
object TestEnv {

    val ctx: Context get() = RuntimeEnvironment.getApplication()

    /** A well-formed 20-digit code for the given panel (version 1, customer 42). */
    fun codeFor(panelUrl: String): String {
        // 1 version digit, a 7-digit panel id and a 10-digit customer number make 18 digits; this
        // assumes the panel id fits in 7 digits.
        val body = "1" + ActivationCode.urlIdOf(panelUrl).toString().padStart(7, '0') + "0000000042"
        // Digit weights cycle 1 to 9 by position, so the digits at index 0 and index 9 both weigh
        // 1.
        val sum = body.indices.sumOf { (body[it] - '0') * ((it % 9) + 1) }
        // Two check digits, the weighted sum mod 100, zero-padded; a sum of 307 gives "07", for 20
        // digits in all.
        return body + (sum % 100).toString().padStart(2, '0')
    }

    /** Starts the stand-ins and stores the state that a successful activation leaves, with IPTV at [server]. */
    fun activate(withIptv: Boolean = true, server: String = Stubs.iptvBase()) {
        Stubs.start()
        // Reset again because an earlier test may have changed the newest build or recorded acks.
        PanelStub.reset()
        Storage.saveActivation(ctx, codeFor("https://panel.example"), "https://panel.example")
        val iptv = if (withIptv) JSONObject().put("server", server)
            .put("username", Stubs.USER).put("password", Stubs.PASS) else JSONObject()
        // Sequence 1 is the value the refresh test expects to find unchanged.
        Storage.saveIptv(ctx, JSONObject().put("iptv", iptv), 1)
    }

    /** Runs the main looper for two seconds, long enough for a stand-in's answer to come back. */
    fun settle() = repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    /** Runs the main looper until [done] holds, failing after [timeoutMs]. */
    fun waitFor(timeoutMs: Long = 15_000, what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Idling comes before the check, so the condition sees the work already posted.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            // The pause lets background threads finish their answers before the next idle.
            Thread.sleep(20)
        }
    }
}
