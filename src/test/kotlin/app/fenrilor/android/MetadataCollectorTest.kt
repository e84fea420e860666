/*
 * Checks what MetadataCollector.collect gathers and how format turns that map into report text,
 * including the fields it merges and drops, and tests the device-name helper.
 */
package app.fenrilor.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MetadataCollectorTest {
    @Test
    fun collectGathersDeviceAppAndCustomDataAndFormatCombinesThem() {
        val metadata = MetadataCollector.collect(app, mapOf("plan" to "pro"))
        assertEquals(35, metadata[MetadataKeys.ANDROID_SDK_VERSION])
        assertEquals(app.packageName, metadata[MetadataKeys.PACKAGE_NAME])
        assertEquals("1.4.0", metadata[MetadataKeys.FENRILOR_VERSION])
        assertEquals(mapOf("plan" to "pro"), metadata[MetadataKeys.CUSTOM_DATA])
        // The application context has no display of its own; the pixel size still comes through.
        val metrics = app.resources.displayMetrics
        assertEquals("${metrics.widthPixels} x ${metrics.heightPixels}", metadata[MetadataKeys.SCREEN_RESOLUTION])
        // Without custom data, the key is left out instead of being stored empty.
        assertTrue(MetadataKeys.CUSTOM_DATA !in MetadataCollector.collect(app))

        val text = MetadataCollector.format(metadata)
        val osVersion = metadata[MetadataKeys.OS_VERSION]
        // The OS version and SDK level share one line, so the SDK key is never printed on its own.
        assertTrue(text, text.contains("OS Version: Android $osVersion (API 35)\n"))
        assertTrue(text, text.contains("fenrilorVersion: 1.4.0\n"))
        assertTrue(text, text.contains("customData: {plan=pro}\n"))
        assertTrue(text, !text.contains("androidSdkVersion"))
    }

    @Test
    fun formatFallsBackWhenCombinedFieldsAreMissing() {
        val text = MetadataCollector.format(
            mapOf(MetadataKeys.APP_VERSION to "2.1", MetadataKeys.AVAILABLE_MEMORY to 1024L, MetadataKeys.OS_VERSION to "14")
        )
        // With no SDK level, the OS line loses its "(API …)" part and the lone memory value is
        // dropped; OS still comes before App Version even though the input map lists App Version
        // first.
        assertEquals("OS Version: Android 14\nApp Version: 2.1\n", text)
    }

    @Test
    fun deviceNameDoesNotRepeatTheMaker() {
        // The maker is prepended only when the model doesn't already start with it, ignoring case.
        assertEquals("Samsung SM-G991B", formatDeviceName("samsung", "Samsung SM-G991B"))
        assertEquals("Google Pixel 8", formatDeviceName("google", "Pixel 8"))
    }
}
