/*
 * Robolectric tests of ActivationActivity's code entry. Each test starts Stubs and clears
 * PanelStub, then launches the activity and drives it through its views. A typed, deep-linked or
 * scanned code is checked locally first, and only a well-formed one shows the progress view and
 * reaches the panel, which refuses the test code. Other tests cover the update check run on launch
 * and the jump to HomeActivity when the device is already activated.
 */
package com.drabevik.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.zxing.client.android.Intents
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.PanelStub
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
class ActivationActivityTest {

    /**
     * Passes the length and checksum checks for this panel, yet the panel refuses it; the
     * malformed-code test derives its bad inputs from it.
     */
    private val code = TestEnv.codeFor("https://panel.example")

    @Before fun start() { Stubs.start(); PanelStub.reset() }
    @After fun reset() = PanelStub.reset()

    /**
     * setup() runs the activity through create, start and resume, so launch-time work such as
     * deep-link handling and the update check has begun when it returns.
     */
    private fun launch(intent: Intent? = null): ActivationActivity {
        val c = if (intent == null) Robolectric.buildActivity(ActivationActivity::class.java)
        else Robolectric.buildActivity(ActivationActivity::class.java, intent)
        return c.setup().get()
    }

    private fun ActivationActivity.error() = findViewById<TextView>(R.id.errorMsg)

    private fun ActivationActivity.submit(text: String) {
        findViewById<EditText>(R.id.codeInput).setText(text)
        findViewById<Button>(R.id.activateBtn).performClick()
    }

    @Test fun wellFormedCodeIsSentAndThePanelRefusalShown() {
        val a = launch()
        a.submit(code)
        // Checked straight after the click, while the panel's answer is still pending.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.loading).visibility)
        TestEnv.waitFor(what = "refusal") { a.error().visibility == View.VISIBLE }
        assertEquals("Code not recognised on this panel.", a.error().text.toString())
        assertEquals(View.GONE, a.findViewById<View>(R.id.loading).visibility)
        assertTrue(!Storage.isActivated(a))
    }

    @Test fun malformedCodesAreRejectedBeforeAnyRequest() {
        val a = launch()
        a.submit("12345 67890")
        assertEquals("Invalid activation code (need 20 digits, got 10)", a.error().text.toString())
        // Bumps the last digit by one, wrapping 9 to 0, so the code keeps 20 digits and only its
        // checksum fails.
        a.submit(code.dropLast(1) + ((code.last() - '0' + 1) % 10))
        assertEquals("Invalid activation code [checksum]", a.error().text.toString())
        // Well-formed, but for another panel URL, so only the panel-id check refuses it; the
        // message carries that URL's id from ActivationCode.urlIdOf.
        val other = TestEnv.codeFor("https://other.example")
        a.submit(other)
        assertTrue(a.error().text.startsWith("This code belongs to another panel (id=${ActivationCode.urlIdOf("https://other.example")}"))
        assertEquals(View.GONE, a.findViewById<View>(R.id.loading).visibility)
    }

    @Test fun typingKeepsTwentyDigitsGroupedByFive() {
        val input = launch().findViewById<EditText>(R.id.codeInput)
        // Worked: the text holds 23 digits; the hyphen and the letter are dropped, the first 20
        // digits are kept and split into groups of five.
        input.setText("12-345a678901234567890123")
        assertEquals("12345 67890 12345 67890", input.text.toString())
    }

    @Test fun deepLinkFillsTheCodeAndSubmits() {
        val a = launch(Intent(Intent.ACTION_VIEW, Uri.parse("oneapp://activate?code=$code")))
        TestEnv.waitFor(what = "refusal") { a.error().visibility == View.VISIBLE }
        assertEquals(ActivationCode.format(code), a.findViewById<EditText>(R.id.codeInput).text.toString())
        assertEquals("Code not recognised on this panel.", a.error().text.toString())
    }

    @Test fun scannedQrSubmitsItsCodeAndAShortOneShowsAnError() {
        val none = launch()
        assertEquals(View.GONE, none.findViewById<View>(R.id.scanQrBtn).visibility)
        shadowOf(TestEnv.ctx.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val a = launch()
        fun scan(text: String) {
            a.findViewById<Button>(R.id.scanQrBtn).performClick()
            val req = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
        }
        scan("oneapp://activate?code=12345")
        assertEquals("QR didn't contain a valid 20-digit code (got 5 digits).", a.error().text.toString())
        scan("oneapp://activate?code=$code")
        // Waits on the text rather than on visibility, since the error line is already showing the
        // short-code message.
        TestEnv.waitFor(what = "refusal") { a.error().text.toString() == "Code not recognised on this panel." }
        assertEquals(ActivationCode.format(code), a.findViewById<EditText>(R.id.codeInput).text.toString())
    }

    @Test fun newerBuildOnTheFirstPanelOffersTheUpdate() {
        PanelStub.setNewestBuild(94, "1.0.93")
        launch()
        TestEnv.waitFor(what = "update dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Update available: v1.0.93", shadowOf(d).title.toString())
        assertEquals("Later", d.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())
    }

    @Test fun updateCheckAnsweringAfterTheScreenClosedShowsNoDialog() {
        PanelStub.setNewestBuild(94, "1.0.93")
        // Closed before the main looper runs again, so before the answer can be shown.
        Robolectric.buildActivity(ActivationActivity::class.java).create().destroy()
        // Once pending work has had time to run, no dialog has been recorded, because the screen
        // was destroyed first.
        TestEnv.settle()
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test fun activatedDeviceGoesStraightToHome() {
        TestEnv.activate()
        val a = launch()
        // An activated device is sent on at once, and the activation screen finishes itself.
        assertEquals(HomeActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertTrue(a.isFinishing)
    }
}
