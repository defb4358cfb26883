/*
 * Robolectric tests that open PlayerActivity on media URLs served by IptvStub and check playback,
 * the EPG and plot overlays, the audio and subtitle picker, and how stored connection settings
 * reach the player. Each test runs TestEnv.activate first, then launches through launch, which
 * keeps the controller so close can end the activity's lifecycle afterwards. Playback is awaited
 * with waitPlayed, which moves the main looper's clock forward so the player's delayed work runs.
 * Overlay text that can be filled in after start-up is polled with TestEnv.waitFor instead of
 * being asserted once.
 */
package com.drabevik.tv

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Player
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {

    /**
     * Set only by launch. It stays null in a test that launches nothing, which is why close uses
     * safe calls. JUnit makes a new instance for each test, so it never carries over between
     * tests.
     */
    private var controller: ActivityController<PlayerActivity>? = null

    @Before fun start() = TestEnv.activate()
    /**
     * Takes a launched activity through pause, stop and destroy so it does not outlive its test.
     */
    @After fun close() { controller?.pause()?.stop()?.destroy() }

    private fun launch(kind: String, id: Int, title: String): PlayerActivity {
        // IptvStub strips any extension before looking up the id. So /movie/USER/PASS/201.mkv and
        // /live/USER/PASS/102 both split into the five path parts it requires.
        val ext = if (kind == "movie") ".mkv" else ""
        val i = PlayerActivity.intent(TestEnv.ctx, "${Stubs.iptvBase()}/$kind/${Stubs.USER}/${Stubs.PASS}/$id$ext", title, kind, id)
        // setup() runs the activity through create, start and resume and makes it visible. The
        // controller is kept so close can tear it down.
        return Robolectric.buildActivity(PlayerActivity::class.java, i).also { controller = it }.setup().get()
    }

    private fun PlayerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Waits until the player is ready or has played the 3 s sample to its end. The clock is moved on
     * as well, so that the player's own looper runs its delayed work.
     */
    private fun PlayerActivity.waitPlayed() {
        TestEnv.waitFor(what = "playback") {
            // Each poll moves the paused main looper 20 ms forward. A plain idle() runs only tasks
            // that are already due, so timed player work would never fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // An error also ends the wait, so the assertNull below reports it at once instead of
            // waiting out the 15 s default timeout.
            player.playerError != null || player.playbackState == Player.STATE_READY || player.playbackState == Player.STATE_ENDED
        }
        assertNull(player.playerError)
    }

    /** Languages of the selected tracks of [type]. */
    private fun PlayerActivity.selected(type: Int) = player.currentTracks.groups.filter { it.type == type }
        .flatMap { g -> (0 until g.length).filter { g.isTrackSelected(it) }.map { g.getTrackFormat(it).language } }

    @Test fun liveChannelPlaysAndShowsNowAndNext() {
        val a = launch("live", 102, "News 24")
        a.waitPlayed()
        // Polled rather than asserted, so the test still passes if the now-playing title arrives
        // after the player is ready.
        TestEnv.waitFor(what = "EPG") { a.text(R.id.epgNow) == "Morning News" }
        // The actual text is passed as the failure message, so a mismatch shows it. Only the title
        // at the end is fixed.
        assertTrue(a.text(R.id.epgNext), a.text(R.id.epgNext).endsWith(" Weather"))
        assertEquals("News 24", a.text(R.id.epgChannelName))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.epgOverlay).visibility)
        // The stand-in's programme began 20 to 21 minutes ago and lasts an hour.
        assertTrue(a.text(R.id.epgPercent), a.text(R.id.epgPercent).removeSuffix("%").toInt() in 33..35)
    }

    @Test fun moviePlaysAndShowsPlot() {
        val a = launch("movie", 201, "The Long Road")
        a.waitPlayed()
        TestEnv.waitFor(what = "plot") { a.text(R.id.vodPlot) == "A courier crosses three borders in one night." }
        assertEquals("The Long Road", a.text(R.id.vodTitle))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.vodOverlay).visibility)
    }

    @Test fun pickerSwitchesAudioAndSubtitles() {
        val a = launch("movie", 202, "Night Train")
        a.waitPlayed()
        // The stream starts on English audio, and the picker labels below must agree with that
        // selection.
        assertEquals(listOf("en"), a.selected(C.TRACK_TYPE_AUDIO))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.topPicker).visibility)
        assertEquals("Audio: English", a.text(R.id.topPickerAudioValue))
        assertEquals("Subtitles: Off", a.text(R.id.topPickerSubsValue))

        a.findViewById<View>(R.id.topPickerAudioNext).performClick()
        assertEquals("Audio: Français", a.text(R.id.topPickerAudioValue))
        // The label changes as soon as the button is clicked, but the player applies the new
        // selection later, so the selected tracks are polled.
        TestEnv.waitFor(what = "French audio") { a.selected(C.TRACK_TYPE_AUDIO) == listOf("fr") }

        a.findViewById<View>(R.id.topPickerSubsNext).performClick()
        assertEquals("Subtitles: English", a.text(R.id.topPickerSubsValue))
        TestEnv.waitFor(what = "subtitles on") { a.selected(C.TRACK_TYPE_TEXT) == listOf("en") }
        // Stepping back from the first subtitle returns to Off. That disables the text track type
        // in the parameters rather than choosing a track, as the next lines check.
        a.findViewById<View>(R.id.topPickerSubsPrev).performClick()
        assertEquals("Subtitles: Off", a.text(R.id.topPickerSubsValue))
        assertTrue(C.TRACK_TYPE_TEXT in a.player.trackSelectionParameters.disabledTrackTypes)
        TestEnv.waitFor(what = "subtitles off") { a.selected(C.TRACK_TYPE_TEXT).isEmpty() }

        // BACK closes the picker.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(View.GONE, a.findViewById<View>(R.id.topPicker).visibility)
    }

    @Test fun connectionProfileAndMaxQualityReachThePlayer() {
        // Both settings are stored before launch so the new activity picks them up. No playback is
        // awaited because only the configuration is checked.
        Storage.setConnectionProfile(TestEnv.ctx, "extreme")
        Storage.setMaxVideoHeight(TestEnv.ctx, 720)
        val a = launch("live", 102, "News 24")
        // The extreme profile gives a 15 000 ms buffer.
        assertEquals(15_000, a.bufferMs)
        assertEquals(720, a.player.trackSelectionParameters.maxVideoHeight)
    }
}
