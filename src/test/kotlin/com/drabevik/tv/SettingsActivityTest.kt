/*
 * Robolectric tests for SettingsActivity and the screens and receiver it leads to: account and
 * device cards, sign-out, support, data refresh, update check, speed test, text size and
 * connection choices, auto-start on boot, and pairing by QR code. Every test starts from
 * TestEnv.activate, so the app looks activated against the local servers. PanelStub is reset
 * afterwards so that a newer build set by one test does not leak into the next. The helpers click
 * a view, list item or dialog button and then idle the main looper, so the result of each step is
 * in place before the next assertion.
 */
package com.drabevik.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.PanelStub
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val ctx get() = TestEnv.ctx

    @Before fun activate() = TestEnv.activate()

    @After fun resetPanel() = PanelStub.reset()

    /**
     * Returns the controller rather than the activity, so a test can destroy the screen or read it
     * again after a change.
     */
    private fun start() = Robolectric.buildActivity(SettingsActivity::class.java).setup()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.click(id: Int) {
        findViewById<android.view.View>(id).performClick()
        // Idling runs whatever the click posted to the main thread, so dialogs and label updates
        // exist before the next assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits until the latest dialog has [title] (dialogs of coroutines come later). */
    private fun dialog(title: String): AlertDialog {
        TestEnv.waitFor(what = "dialog '$title'") {
            // The title check keeps the wait going while an earlier dialog is still the latest
            // one.
            ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == title } == true
        }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun AlertDialog.message() = shadowOf(this).message.toString()

    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Picks item [index] of the single-choice dialog the button opens. */
    private fun Activity.choose(button: Int, index: Int) {
        click(button)
        // clickOnItem selects that row of the dialog's list. Idling then lets the choice be stored
        // and applied.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun infoCardsShowAccountDeviceAndProfile() {
        // Before any account refresh the expiry card shows a dash. A second activity is built
        // after the refresh and the profile change, so the cards are read afresh.
        assertEquals("—", start().get().text(R.id.infoExpiry))
        // runBlocking waits for the suspend call to finish before the next screen is built.
        runBlocking { XtreamExpiry.refreshNow(ctx) }
        Storage.setConnectionProfile(ctx, "slow")
        val a = start().get()
        assertEquals("2030-01-01 00:00:00", a.text(R.id.infoExpiry))
        assertEquals(Stubs.USER, a.text(R.id.infoServer))
        // Only the last 8 characters of the device id are shown, upper-cased.
        assertEquals(Storage.deviceId(ctx).takeLast(8).uppercase(), a.text(R.id.infoDevice))
        assertEquals("OneApp TV v${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", a.text(R.id.infoVersion))
        assertEquals("🛡️ Slow / unstable", a.text(R.id.infoConnection))
    }

    @Test fun signOutWipesStateButKeepsDeviceIdAndOpensActivation() {
        val id = Storage.deviceId(ctx)
        val a = start().get()
        a.click(R.id.btnSignOut)
        dialog("Reset & sign out?").press(DialogInterface.BUTTON_POSITIVE)
        assertFalse(Storage.isActivated(ctx))
        assertEquals("", Storage.get(ctx, "iptv_user"))
        assertEquals(id, Storage.deviceId(ctx))
        // nextStartedActivity takes the queued intent, which shows that the activation screen was
        // launched as settings finished.
        assertEquals(ActivationActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertTrue(a.isFinishing)
    }

    @Test fun supportDialogShowsDeviceId() {
        start().get().click(R.id.btnSupport)
        assertTrue(dialog("Need help?").message().contains(Storage.deviceId(ctx)))
    }

    @Test fun refreshKeepsStateOnRefusedPushWipesCacheAndReloads() {
        // An empty live cache and a refresh time give the refresh something to wipe, so the two
        // assertFalse checks below are meaningful.
        DataCache.saveLive(ctx, emptyList(), emptyList())
        DataCache.setLastRefresh(ctx)
        val a = start().get()
        a.click(R.id.btnRefresh)
        // peek leaves the intent queued, so the next line can still take it with
        // nextStartedActivity.
        TestEnv.waitFor(what = "LoadingActivity") { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(LoadingActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        // The stand-in refuses the push check: the stored credentials stay as they were.
        assertEquals(1, Storage.getInt(ctx, "push_seq"))
        // push_seq 1 is the value TestEnv.activate saved. PanelStub answers every push check with
        // 403, so neither it nor the user changes.
        assertEquals(Stubs.USER, Storage.get(ctx, "iptv_user"))
        // The cache is still wiped even though the push was refused.
        assertFalse(DataCache.hasAnyData(ctx))
        assertFalse(DataCache.isFresh(ctx))
        assertTrue(a.isFinishing)
    }

    @Test fun updateCheckSaysUpToDateOrOffersNewerBuild() {
        val a = start().get()
        a.click(R.id.btnUpdate)
        // PanelStub answers 304 while the app's version code is at least the panel's newest, and
        // the app shows that as up to date.
        assertTrue(dialog("Up to date").message().contains("v${BuildConfig.VERSION_NAME}"))
        // From here on version_check answers 200 with code 94 whenever the app's code is below 94,
        // so the second click offers an install.
        PanelStub.setNewestBuild(94, "1.0.93")
        a.click(R.id.btnUpdate)
        val offer = dialog("Update available: v1.0.93")
        assertEquals("Install", offer.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        // Keeps the stored activation code but points the panel at a loopback port that neither
        // local server uses, so the third check fails.
        Storage.saveActivation(ctx, Storage.get(ctx, "activation_code"), "http://127.0.0.1:9")
        a.click(R.id.btnUpdate)
        // The failure shows as a toast, not a dialog. Only its prefix is fixed, since the rest is
        // the error text.
        TestEnv.waitFor(what = "error toast") {
            org.robolectric.shadows.ShadowToast.getTextOfLatestToast()?.startsWith("Update check failed: ") == true
        }
    }

    @Test fun speedTestMeasuresPayloadAndDialogShowsIt() {
        // Called directly, without the activity. The !! fails the test at once if no result comes
        // back.
        val r = SpeedTest.run(ctx)!!
        assertTrue(r.bytes > 0 && r.millis > 0)
        // Throughput is bits per millisecond, which equals kbit/s. For example, 1 000 000 bytes in
        // 500 ms give 8 000 000 / 500 = 16 000 kbps, and 16 Mbps on the next line.
        assertEquals(r.bytes * 8.0 / r.millis, r.kbps, 1e-9)
        assertEquals(r.kbps / 1000, r.mbps, 1e-9)
        start().get().click(R.id.btnSpeedTest)
        // KB is bytes / 1024 rounded down, so a 150 000-byte payload shows as 146 KB.
        assertTrue(dialog("Speed test result").message().contains("Payload: ${r.bytes / 1024} KB"))
        // Re-activating with an empty IPTV block makes run return null.
        TestEnv.activate(withIptv = false)
        assertNull(SpeedTest.run(ctx))
    }

    @Test fun speedTestFinishingAfterSettingsClosedShowsNoDialog() {
        // This server takes the connection and answers nothing, so the test ends only once it closes.
        java.net.ServerSocket(0).use { silent ->
            TestEnv.activate(server = "http://127.0.0.1:${silent.localPort}")
            // The activity is destroyed while the request is still open. Leaving use closes the
            // socket, so the request ends only after the screen is gone.
            val c = start()
            c.get().click(R.id.btnSpeedTest)
            c.pause().stop().destroy()
        }
        TestEnv.settle()
        // Any dialog raised by the late result would now be the latest one.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    private fun Activity.selectedIn(button: Int): Int {
        click(button)
        val d = ShadowAlertDialog.getLatestAlertDialog()
        // Dismissed after reading, so the next choose or selectedIn finds its own dialog as the
        // latest.
        return d.listView.checkedItemPosition.also { d.dismiss() }
    }

    @Test fun textSizeIsStoredAndAppliedToRecreatedActivity() {
        Storage.setTextScale(ctx, 0.90f)
        val c = start()
        // Scale 0.90 is the first entry of the text-size list, so it shows as item 0.
        assertEquals(0, c.get().selectedIn(R.id.btnTextSize))
        // Item 2 is scale 1.15. It is stored and becomes the fontScale of the activity the
        // controller now holds.
        c.get().choose(R.id.btnTextSize, 2)
        assertEquals(1.15f, Storage.textScale(ctx), 0f)
        assertEquals(1.15f, c.get().resources.configuration.fontScale, 1e-4f)
    }

    @Test fun connectionProfileAndMaxQualityAreStored() {
        Storage.setConnectionProfile(ctx, "fast")
        val a = start().get()
        // fast is item 0. Item 3 of the same list is extreme, and item 3 of the quality list is a
        // height of 720.
        assertEquals(0, a.selectedIn(R.id.btnConnectionProfile))
        a.choose(R.id.btnConnectionProfile, 3)
        assertEquals("extreme", Storage.connectionProfile(ctx))
        a.choose(R.id.btnMaxQuality, 3)
        assertEquals(720, Storage.maxVideoHeight(ctx))
    }

    @Test fun autoStartToggleFlipsSettingAndLabel() {
        val a = start().get()
        assertEquals("Disabled", a.text(R.id.btnAutoStartState))
        a.click(R.id.btnAutoStart)
        // The same confirmation dialog, answered with the positive button, switches the setting
        // either way.
        dialog("Auto-start on boot").press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(Storage.autoStartOnBoot(ctx))
        assertEquals("Enabled", a.text(R.id.btnAutoStartState))
        a.click(R.id.btnAutoStart)
        dialog("Auto-start on boot").press(DialogInterface.BUTTON_POSITIVE)
        assertFalse(Storage.autoStartOnBoot(ctx))
        assertEquals("Disabled", a.text(R.id.btnAutoStartState))
    }

    @Test fun bootReceiverStartsAppOnlyWhenAutoStartIsOn() {
        val app = RuntimeEnvironment.getApplication()
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // Checks that the receiver is registered for BOOT_COMPLETED in the app's manifest, not
        // only that it can be called directly.
        assertTrue(app.packageManager.queryBroadcastReceivers(Intent(boot).setPackage(app.packageName), 0)
            .any { it.activityInfo.name == BootReceiver::class.java.name })
        BootReceiver().onReceive(app, boot)
        // Auto-start starts disabled, as the previous test shows, so the first broadcast launches
        // nothing.
        assertNull(shadowOf(app).nextStartedActivity)
        Storage.setAutoStartOnBoot(ctx, true)
        BootReceiver().onReceive(app, boot)
        assertEquals(ActivationActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test fun pairDeviceShowsActivationLinkAsQrCode() {
        val settings = start().get()
        settings.click(R.id.btnPairDevice)
        // The pairing screen is built from the intent that settings queued, since Robolectric does
        // not start it on its own.
        val pair = Robolectric.buildActivity(PairDeviceActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val bmp = (pair.findViewById<ImageView>(R.id.qrImage).drawable as BitmapDrawable).bitmap
        // getPixels copies ARGB pixels row by row, with the bitmap width as stride, into the array
        // that RGBLuminanceSource reads.
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        // HybridBinarizer turns luminance into black and white before QRCodeReader decodes it.
        // decode throws if it finds no code, which fails the test.
        val qr = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px))))
        // TestEnv.codeFor made this code: an 18-digit body followed by a two-digit checksum.
        val code = Storage.get(ctx, "activation_code")
        assertEquals("oneapp://activate?code=$code", qr.text)
        assertEquals(ActivationCode.format(code), pair.text(R.id.codeText))
        pair.click(R.id.closeBtn)
        assertTrue(pair.isFinishing)
    }
}
