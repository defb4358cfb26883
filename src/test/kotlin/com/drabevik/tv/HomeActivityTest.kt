/*
 * Robolectric tests of the start flow and HomeActivity. load runs LoadingActivity until it
 * finishes, and home activates the device, loads, then builds Home, so most tests start with a
 * filled DataCache. The tests check routing to activation or loading, the cache contents after a
 * load and a failed load. They also check the tiles and header, the expiry line, notifications and
 * their acknowledgement, refresh, and an update downloaded into an install session. PanelStub and
 * LiveCatalog are reset after each test.
 */
package com.drabevik.tv

import android.app.AlertDialog
import android.content.pm.PackageInstaller
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import stubs.PanelStub

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    @After fun reset() { PanelStub.reset(); LiveCatalog.invalidate() }

    /**
     * Class name of the next intent the activity started, or null when it started none.
     */
    private fun next(a: android.app.Activity) = shadowOf(a).nextStartedActivity?.component?.className

    /** Runs LoadingActivity against the stand-in until it hands over to Home. */
    private fun load(): ActivityController<LoadingActivity> {
        val c = Robolectric.buildActivity(LoadingActivity::class.java).setup()
        // LoadingActivity finishes once it has handed over, which marks the end of the load.
        TestEnv.waitFor(what = "catalog load") { c.get().isFinishing }
        return c
    }

    private fun home(): HomeActivity {
        TestEnv.activate()
        load()
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    @Test fun gateRoutesToActivationThenToLoading() {
        // Nothing is activated yet, so Home forwards to activation.
        val fresh = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertEquals(ActivationActivity::class.java.name, next(fresh))
        TestEnv.activate()
        // Activated but with no fresh cache, Home forwards to loading instead.
        val stale = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertEquals(LoadingActivity::class.java.name, next(stale))
    }

    @Test fun loadingFillsTheCacheAndReturnsHome() {
        TestEnv.activate()
        val c = load()
        assertEquals(HomeActivity::class.java.name, next(c.get()))
        assertEquals("100%", c.get().findViewById<TextView>(R.id.loadingPercent).text.toString())
        // loadLive returns a pair whose second part holds the live channels; the Stubs catalog has
        // four.
        assertEquals(4, DataCache.loadLive(TestEnv.ctx)!!.second.size)
        val (vodCats, movies) = DataCache.loadVod(TestEnv.ctx)!!
        assertEquals(listOf("10", "11"), vodCats.map { it.id })
        // Movies are keyed by category id; here category 10 holds two, in this order.
        assertEquals(listOf("The Long Road", "Night Train"), movies["10"]!!.map { it.name })
        assertEquals("Office Hours", DataCache.loadSeries(TestEnv.ctx)!!.second["20"]!!.first().name)
        assertTrue(DataCache.isFresh(TestEnv.ctx))
    }

    @Test fun failedLoadSaysSoAndMarksNothingFresh() {
        TestEnv.activate()
        // Replaces the stored server with one the test expects to fail, so the load cannot
        // complete; the username and password stay as before.
        Storage.saveIptv(TestEnv.ctx, org.json.JSONObject().put("iptv", org.json.JSONObject()
            .put("server", "http://127.0.0.1:9").put("username", "demo").put("password", "secret")), 2)
        val a = Robolectric.buildActivity(LoadingActivity::class.java).setup().get()
        val stage = a.findViewById<TextView>(R.id.loadingStage)
        TestEnv.waitFor(what = "failure text") { stage.text.startsWith("Couldn't load") }
        assertFalse(DataCache.isFresh(TestEnv.ctx))
        // A failed load stays on the loading screen and hands over to nothing.
        assertFalse(a.isFinishing)
    }

    @Test fun tilesBadgeAndSettingsOpenTheirScreens() {
        val h = home()
        val tiles = h.findViewById<LinearLayout>(R.id.tilesGrid)
        // Tile order is live, movies, series, matching the targets below.
        assertEquals(3, tiles.childCount)
        val targets = listOf(LiveTvActivity::class.java, VodActivity::class.java, SeriesActivity::class.java)
        for ((i, target) in targets.withIndex()) {
            tiles.getChildAt(i).performClick()
            assertEquals(target.name, next(h))
        }
        h.findViewById<View>(R.id.headerSettings).performClick()
        assertEquals(SettingsActivity::class.java.name, next(h))
        // Worked: a device id ending in a1b2c3d4 shows as ID · A1B2C3D4, its last eight characters
        // upper-cased.
        assertEquals("ID · " + Storage.deviceId(h).takeLast(8).uppercase(),
            h.findViewById<TextView>(R.id.headerPlayerId).text.toString())
    }

    @Test fun expiryLineShowsTheProvidersExpDate() {
        val h = home()
        val line = h.findViewById<TextView>(R.id.expiryText)
        TestEnv.waitFor(what = "expiry") { line.text.toString() == "Subscription expires: 2030-01-01" }
    }

    @Test fun notificationsAreShownDismissableAndAcknowledged() {
        val h = home()
        val box = h.findViewById<LinearLayout>(R.id.notifContainer)
        // Notifications arrive from the panel after launch; two are shown.
        TestEnv.waitFor(what = "toasts") { box.childCount == 2 }
        assertEquals("Welcome", box.getChildAt(0).findViewById<TextView>(R.id.notifTitle).text.toString())
        // Both are acknowledged to the panel for this device without waiting for a dismissal.
        TestEnv.waitFor(what = "ack") { PanelStub.acked(Storage.deviceId(h)) == setOf(1001L, 1002L) }
        box.getChildAt(0).findViewById<View>(R.id.notifDismiss).performClick()
        assertEquals(1, box.childCount)
        // A new Home instance polls again; once its expiry line fills, the acknowledged
        // notifications must not come back.
        val again = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val expiry = again.findViewById<TextView>(R.id.expiryText)
        TestEnv.waitFor(what = "second poll") { expiry.text.endsWith("2030-01-01") }
        assertEquals(0, again.findViewById<LinearLayout>(R.id.notifContainer).childCount)
    }

    @Test fun refreshWipesTheCacheAndReloads() {
        val h = home()
        h.findViewById<View>(R.id.headerRefresh).performClick()
        // Refresh works asynchronously, so the test waits for Home to finish before checking.
        TestEnv.waitFor(what = "reload") { h.isFinishing }
        assertEquals(LoadingActivity::class.java.name, next(h))
        // Both the cached data and its freshness mark are cleared, so the next start loads again.
        assertFalse(DataCache.hasAnyData(h))
        assertFalse(DataCache.isFresh(h))
        assertEquals(1, Storage.getInt(h, "push_seq"))
    }

    @Test fun newerBuildIsDownloadedIntoAnInstallSession() {
        val h = home()
        PanelStub.setNewestBuild(94, "1.0.93")
        // Advances the main looper by eight seconds so Home's delayed work runs again and sees the
        // build set after launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        // Matches by title, so any other dialog shown in between is skipped.
        TestEnv.waitFor(what = "update dialog") {
            (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.let { shadowOf(it).title.startsWith("Update available") } == true
        }
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Update available — v1.0.93", shadowOf(d).title.toString())
        val installer = TestEnv.ctx.packageManager.packageInstaller
        val committed = ArrayList<Int>()
        installer.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(id: Int) {}
            override fun onBadgingChanged(id: Int) {}
            override fun onActiveChanged(id: Int, active: Boolean) {}
            override fun onProgressChanged(id: Int, progress: Float) {}
            // Only sessions that finish successfully are counted as committed.
            override fun onFinished(id: Int, success: Boolean) { if (success) committed += id }
        })
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestEnv.waitFor(what = "committed install session") { committed.isNotEmpty() }
        // The downloaded file must equal the Stubs update file byte for byte.
        val apk = File(h.filesDir, "downloads/oneapp-update.apk")
        assertArrayEquals(File("stubs/data/update.apk").readBytes(), apk.readBytes())
    }
}
