/*
 * Covers the SDK object's lifecycle and settings: start fetching branding from the stub, shutdown
 * clearing state, API key validation in the config builder, which screenshot detector runs at each
 * SDK level, the custom data operations, and refusing to open the report screen before start. The
 * stub's address is put into the system property before each test, and tearDown shuts the SDK down
 * first, so every test begins from an unstarted SDK.
 */
package app.fenrilor.android

import android.os.Build
import app.fenrilor.stubs.FenriLorApiStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class FenriLorSDKTest {
    /**
     * showBranding = true gives the branding fetch after start something to turn on.
     */
    private val stub = FenriLorApiStub(showBranding = true)

    @Before
    fun setUp() {
        System.setProperty("fenrilor.apiUrl", stub.start())
    }

    @After
    fun tearDown() {
        FenriLorSDK.shutdown()
        stub.close()
        System.clearProperty("fenrilor.apiUrl")
    }

    @Test
    fun startFetchesBrandingAndShutdownResetsEverything() {
        FenriLorSDK.start(config())
        assertTrue(FenriLorSDK.isInitialized())
        // The branding fetch finishes after start() returns, so the flag is polled instead of read
        // at once.
        idleUntil { FenriLorSDK.getShowBranding() }

        FenriLorSDK.setCustomData("user", "42")
        // shutdown resets initialization, branding and custom data together.
        FenriLorSDK.shutdown()
        assertFalse(FenriLorSDK.isInitialized())
        assertFalse(FenriLorSDK.getShowBranding())
        assertTrue(FenriLorSDK.getCustomData().isEmpty())
    }

    @Test
    fun builderRefusesMissingOrMalformedKeys() {
        // A builder with no key is refused.
        assertThrows(IllegalArgumentException::class.java) { FenriLorConfig.Builder(app).build() }
        // One key has the wrong prefix and one is too short: "fb_" followed by 7 characters fails,
        // while 8 characters pass.
        for (bad in listOf("pk_1234567890", "fb_1234567")) {
            assertThrows(IllegalArgumentException::class.java) { config(apiKey = bad) }
        }
        assertEquals("fb_12345678", config(apiKey = "fb_12345678").apiKey)
    }

    @Test
    fun restartOnAndroid14KeepsTheModernDetectorOnly() {
        FenriLorSDK.start(config(screenshotDetection = true))
        // A second start at SDK 35, the level this suite runs at, must not add the legacy detector
        // alongside the modern one.
        FenriLorSDK.start(config(screenshotDetection = true))
        assertTrue(FenriLorSDK.isModernDetectorActive)
        assertFalse(FenriLorSDK.isLegacyDetectorActive)
        FenriLorSDK.shutdown()
        assertFalse(FenriLorSDK.isModernDetectorActive)
    }

    @Test
    fun belowAndroid14TheLegacyDetectorRuns() {
        // Lowers the reported SDK level through reflection; the finally block puts back 35 even if
        // an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 33)
        try {
            FenriLorSDK.start(config(screenshotDetection = true))
            assertTrue(FenriLorSDK.isLegacyDetectorActive)
            assertFalse(FenriLorSDK.isModernDetectorActive)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun customDataIsReplacedMergedAndRemoved() {
        val caller = mutableMapOf("user" to "42", "plan" to "free")
        FenriLorSDK.setCustomData(caller)
        // Changing the caller's map afterwards must not show up, so the SDK holds its own copy.
        caller["plan"] = "changed later"
        // The single-key setter merges instead of replacing; addCustomData then overwrites "plan"
        // and adds "ab", and removeCustomData drops "user".
        FenriLorSDK.setCustomData("screen", "cart")
        FenriLorSDK.addCustomData(mapOf("plan" to "pro", "ab" to "v2"))
        FenriLorSDK.removeCustomData("user")
        assertEquals(mapOf("plan" to "pro", "screen" to "cart", "ab" to "v2"), FenriLorSDK.getCustomData())

        // Setting a whole map replaces everything that was there.
        FenriLorSDK.setCustomData(mapOf("only" to "this"))
        assertEquals(mapOf("only" to "this"), FenriLorSDK.getCustomData())
        FenriLorSDK.clearCustomData()
        assertTrue(FenriLorSDK.getCustomData().isEmpty())
    }

    @Test
    fun openBugReportScreenIsRefusedBeforeStart() {
        // No start() runs in this test, so the call must start no activity.
        FenriLorSDK.openBugReportScreen(app)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
