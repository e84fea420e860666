/*
 * Tests both screenshot detectors and the locator that picks the screenshot to attach, using a
 * fake MediaStore provider in place of the gallery. At SDK 35 a system screen-capture callback
 * starts the flow. At SDK 33 the legacy detector watches media changes, judges each one by recency
 * and by keywords in its name or path, and debounces bursts. Either way the result is a started
 * BugReportActivity intent carrying the screenshot's URI and an auto_attach flag. tearDown
 * restores SDK 35 because some tests lower it.
 */
package app.fenrilor.android

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import app.fenrilor.android.internal.FenriLorInitProvider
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ScreenshotDetectionTest {
    private lateinit var media: FakeMediaStore
    /**
     * MediaStore's DATE_ADDED is in seconds, so the fake's rows use this value.
     */
    private val nowSeconds get() = System.currentTimeMillis() / 1000

    @Before
    fun setUp() {
        media = FakeMediaStore.install()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        System.setProperty("fenrilor.apiUrl", "http://127.0.0.1:9/")
    }

    @After
    fun tearDown() {
        FenriLorSDK.shutdown()
        System.clearProperty("fenrilor.apiUrl")
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }

    private fun awaitReportScreen(): Intent {
        var intent: Intent? = null
        // Polls until an activity start is recorded, then keeps the intent.
        idleUntil { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
        assertEquals(BugReportActivity::class.java.name, intent!!.component!!.className)
        // Reports started by detection must carry auto_attach set to true.
        assertTrue(intent!!.getBooleanExtra("auto_attach", false))
        return intent!!
    }

    @Test
    fun aScreenCaptureOnAndroid14OpensTheReportWithTheNewScreenshot() {
        val shot = media.add(7, "Screenshot_20261213.png", "/storage/emulated/0/Pictures/Screenshots/Screenshot_20261213.png", nowSeconds)
        // A newer camera photo must not be picked over the screenshot.
        media.add(8, "IMG_0001.jpg", "/storage/emulated/0/DCIM/Camera/IMG_0001.jpg", nowSeconds + 1)
        // Android creates the SDK's declared provider at process start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(FenriLorInitProvider::class.java)
        // Resumed before start(): the tracker the provider registered knows it.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        FenriLorSDK.start(config(screenshotDetection = true))

        // What the system does when the user takes a screenshot of this activity.
        val handler = ReflectionHelpers.getField<Any>(activity, "mScreenCaptureCallbackHandler")
        ReflectionHelpers.callInstanceMethod<Any>(ReflectionHelpers.getField<Any>(handler, "mObserver"), "onScreenCaptured")

        assertEquals(shot.toString(), awaitReportScreen().getStringExtra("screenshot_uri"))
    }

    @Test
    fun screenshotLocatorTakesTheNewestRecentScreenshotOnly() {
        val since = System.currentTimeMillis() - 5_000
        // An empty store yields null.
        assertNull(ScreenshotLocator.findLatest(app, since))
        media.add(1, "Screenshot_old.png", "/Pictures/Screenshots/Screenshot_old.png", nowSeconds - 60)
        media.add(2, "photo.jpg", "/DCIM/Camera/photo.jpg", nowSeconds)
        // An old screenshot and a recent non-screenshot are both rejected.
        assertNull(ScreenshotLocator.findLatest(app, since))
        // Matched by "Screenshots" in its path, although the name has no keyword.
        val byPath = media.add(3, "capture.png", "/Pictures/Screenshots/capture.png", nowSeconds)
        assertEquals(byPath, ScreenshotLocator.findLatest(app, since))

        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // Without the image permission the locator returns null, even with a match present.
        assertNull(ScreenshotLocator.findLatest(app, since))
    }

    @Test
    fun legacyDetectorJudgesRecencyAndKeywords() {
        FenriLorSDK.start(config())
        var now = System.currentTimeMillis()
        // The injected clock lets the test fix "now"; the trailing lambda does nothing.
        val detector = LegacyScreenshotDetector(app, currentTimeMillis = { now }) {}
        val seconds = now / 1000
        // Five seconds old still counts, with the keyword in the name.
        assertTrue(detector.isScreenshot(media.add(1, "Screenshot_1.png", "/Pictures/1.png", seconds - 5)))
        assertTrue(detector.isScreenshot(media.add(2, "1.png", "/Pictures/Screenshots/1.png", seconds)))
        // Six seconds is too old, even with the keyword.
        assertFalse(detector.isScreenshot(media.add(3, "Screenshot_2.png", "/Pictures/2.png", seconds - 6)))
        assertFalse(detector.isScreenshot(media.add(4, "holiday.png", "/DCIM/holiday.png", seconds)))
        // An id with no row in the store is not a screenshot.
        assertFalse(detector.isScreenshot(Uri.parse("content://media/external/images/media/99")))
    }

    @Test
    fun legacyDetectorOpensTheReportOncePerDebounceWindow() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 33)
        FenriLorSDK.start(config(screenshotDetection = true))
        assertTrue(FenriLorSDK.isLegacyDetectorActive)

        val shot = media.add(5, "Screenshot_5.png", "/Pictures/Screenshots/Screenshot_5.png", nowSeconds)
        // One capture brings several changes at once; they open one report.
        repeat(4) { app.contentResolver.notifyChange(shot, null) }
        assertEquals(shot.toString(), awaitReportScreen().getStringExtra("screenshot_uri"))

        // A second change for the same capture within a second is ignored.
        app.contentResolver.notifyChange(shot, null)
        // Thirty passes advance the looper clock by 600 ms (20 ms each), plus about 300 ms of
        // sleeping, which stays inside the one-second window.
        repeat(30) { idleUntil { true }; Thread.sleep(10) }
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
