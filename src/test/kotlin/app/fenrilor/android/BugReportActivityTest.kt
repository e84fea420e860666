/*
 * Drives the bug report screen end to end under Robolectric against FenriLorApiStub. It covers
 * sending a report with a screenshot, custom data and logs, the photo picker's cap of four
 * screenshots, the Send button's enabled state, a server rejection, and closing the sheet with or
 * without a discard prompt. Each test calls open(), which points the SDK at the stub, starts it,
 * asks it to open the screen, and then launches the recorded intent itself, because Robolectric
 * only records started activities. Compose nodes are found by their visible text, and waits go
 * through idleUntil because sending and closing finish on later main-looper turns.
 */
package app.fenrilor.android

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import app.fenrilor.stubs.FenriLorApiStub
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

@RunWith(RobolectricTestRunner::class)
class BugReportActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val stub = FenriLorApiStub()
    /**
     * Stays null until open() runs, so tearDown can skip tests that never launched an activity.
     */
    private var scenario: ActivityScenario<BugReportActivity>? = null
    private lateinit var activity: BugReportActivity

    @After
    fun tearDown() {
        scenario?.close()
        FenriLorSDK.shutdown()
        stub.close()
        System.clearProperty("fenrilor.apiUrl")
    }

    private fun open(apiKey: String = "fb_test_key_123", screenshot: Uri? = null) {
        // stub.start() returns the address the SDK should use; it is set before start() so the SDK
        // talks to the stub.
        System.setProperty("fenrilor.apiUrl", stub.start())
        FenriLorSDK.start(config(apiKey = apiKey))
        FenriLorSDK.openBugReportScreen(app, screenshot)
        // Here the SDK's startActivity only records the intent; checking its target proves that
        // openBugReportScreen chose the report activity.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(BugReportActivity::class.java.name, intent.component!!.className)
        // onActivity runs on the main thread and captures the live instance that tapScrim and the
        // finishing checks use.
        scenario = ActivityScenario.launch<BugReportActivity>(intent).onActivity { activity = it }
    }

    /**
     * Relies on the sheet having a single editable field; onNode fails if more than one node
     * matches.
     */
    private fun typeDescription(text: String) = compose.onNode(hasSetTextAction()).performTextInput(text)

    private fun tapScrim() {
        // The first child of the content root's own first child is the scrim view, the same layout
        // ReportSheetHostTest taps.
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        root.getChildAt(0).performClick()
    }

    /**
     * Turns a failed assertExists into false, so the check can be polled inside idleUntil.
     */
    private fun shows(text: String) = runCatching { compose.onNodeWithText(text).assertExists() }.isSuccess

    @Test
    fun sendsTheReportWithScreenshotMetadataAndLogs() {
        val png = File(app.cacheDir, "shot.png")
        png.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Set before the screen opens; the report must still carry it.
        FenriLorSDK.setCustomData(mapOf("plan" to "pro"))
        open(screenshot = Uri.fromFile(png))
        compose.waitForIdle()
        // Right after opening with a screenshot, no discard prompt is up.
        assertFalse(shows(app.getString(R.string.fenrilor_report_discard_title)))
        // Added after the screen is open, along with the log line below; the test expects both in
        // the report, so they are gathered when Send runs.
        FenriLorSDK.addCustomData(mapOf("screen" to "checkout"))
        FenriLorSDK.log(LogLevel.WARN, "checkout button ignored a tap")

        typeDescription("The checkout button does nothing")
        // performScrollTo brings each chip on screen before the click; the "Crash" and "High"
        // labels must arrive as "CRASH" and "HIGH".
        compose.onNodeWithText("Crash").performScrollTo().performClick()
        compose.onNodeWithText("High").performScrollTo().performClick()
        compose.onNodeWithText("Send").performClick()
        // Waits until the stub has received the report and the success text is showing, in
        // whichever order they happen.
        idleUntil { stub.reports.isNotEmpty() && shows(app.getString(R.string.fenrilor_report_sent)) }

        val report = stub.reports.single()
        assertEquals("The checkout button does nothing", report.description)
        assertEquals("CRASH", report.type)
        assertEquals("HIGH", report.severity)
        assertEquals(1, report.screenshots.size)
        // The expected text has a space after the colon, matching pretty-printed metadata JSON;
        // the JSON itself is the failure message.
        assertTrue(report.metadataJson, report.metadataJson.contains("\"plan\": \"pro\""))
        assertTrue(report.metadataJson, report.metadataJson.contains("\"screen\": \"checkout\""))
        // Log lines are sent as "[LEVEL] message".
        assertTrue(report.logText!!.contains("[WARN] checkout button ignored a tap"))
        // After a successful send the activity closes itself.
        idleUntil { activity.isFinishing }
    }

    @Test
    fun addScreenshotFallsBackToThePhotoPickerAndKeepsAtMostFour() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // With an empty fake store there is no recent screenshot to offer, and the test expects
        // the picker to open.
        FakeMediaStore.install()
        open()
        compose.onNodeWithText("Add screenshot").performScrollTo().performClick()
        var picker: ShadowActivity.IntentForResult? = null
        // Polls for an intent started for a result with a real request code, and keeps it so the
        // test can answer it below.
        idleUntil { shadowOf(activity).nextStartedActivityForResult?.takeIf { it.requestCode >= 0 }?.also { picker = it } != null }

        val picked = (1..5).map { Uri.parse("content://picked/$it") }
        // Five picked URIs go into one ClipData: the first as the clip's own item, the other four
        // added after it.
        val clip = ClipData.newRawUri(null, picked[0]).apply { picked.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(activity).receiveResult(picker!!.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        // Only four are kept: "Screenshot 5" never appears, and the add button disappears once the
        // cap is reached.
        idleUntil { shows("Screenshot 4") }
        compose.onNodeWithText("Screenshot 5").assertDoesNotExist()
        compose.onNodeWithText("Add screenshot").assertDoesNotExist()
    }

    @Test
    fun sendIsDisabledForABlankDescription() {
        open()
        compose.onNodeWithText("Send").assertIsNotEnabled()
        // Whitespace alone keeps Send disabled; the next input appends to it, giving "   x", which
        // enables the button.
        typeDescription("   ")
        compose.onNodeWithText("Send").assertIsNotEnabled()
        typeDescription("x")
        compose.onNodeWithText("Send").assertIsEnabled()
    }

    @Test
    fun aServerErrorShowsItsMessageAndKeepsTheText() {
        // With an empty key the stub refuses the report: its message is shown, the typed
        // description survives and no report is recorded.
        open(apiKey = "")
        typeDescription("Crash on launch")
        compose.onNodeWithText("Send").performClick()
        idleUntil { shows("Missing or invalid API key") }
        compose.onNodeWithText("Crash on launch").assertExists()
        assertTrue(stub.reports.isEmpty())
    }

    @Test
    fun aDirtySheetAsksBeforeDiscardingAndACleanOneCloses() {
        open()
        // Typing makes the sheet dirty, so the scrim tap asks before discarding.
        typeDescription("half written")
        compose.onNodeWithText("half written").assertExists()
        tapScrim()
        idleUntil { shows(app.getString(R.string.fenrilor_report_discard_title)) }
        // Keep editing dismisses the prompt and leaves both the text and the activity as they
        // were.
        compose.onNodeWithText("Keep editing").performClick()
        compose.onNodeWithText("half written").assertExists()
        assertFalse(activity.isFinishing)

        // A second tap asks again, and choosing Discard finishes the activity.
        tapScrim()
        idleUntil { shows("Discard") }
        compose.onNodeWithText("Discard").performClick()
        idleUntil { activity.isFinishing }
    }

    @Test
    fun aCleanSheetClosesOnAScrimTap() {
        open()
        // With nothing typed, the scrim tap closes the screen straight away.
        tapScrim()
        idleUntil { activity.isFinishing }
    }
}
