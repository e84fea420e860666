/*
 * Tests the screenshot permission flow: asking through PermissionRequestActivity, reporting the
 * answer to a callback, skipping the prompt once the permission is granted, and asking a single
 * time on start when configured. Robolectric only records started activities, so answer() builds
 * the requested activity itself and feeds it the system's reply.
 */
package app.fenrilor.android

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    private val permission = Manifest.permission.READ_MEDIA_IMAGES

    @After
    fun tearDown() {
        FenriLorSDK.shutdown()
        System.clearProperty("fenrilor.apiUrl")
    }

    /** Starts the requested PermissionRequestActivity and answers its system prompt. */
    private fun answer(result: Int): PermissionRequestActivity {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(PermissionRequestActivity::class.java.name, intent.component!!.className)
        assertEquals(permission, intent.getStringExtra("extra_permission"))
        // setup() takes the activity through to resumed, which is when it issues the permission
        // request read on the next line.
        val activity = Robolectric.buildActivity(PermissionRequestActivity::class.java, intent).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        // Clears leftover recorded starts, so later nextStartedActivity checks see only new ones.
        shadowOf(app).clearNextStartedActivities()
        return activity
    }

    @Test
    fun requestScreenshotPermissionReportsGrantAndDenial() {
        assertEquals(permission, FenriLorSDK.getRequiredPermission())
        // Nothing is granted yet, so the SDK reports that it should ask.
        assertTrue(FenriLorSDK.shouldRequestPermission(app))
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

        val results = mutableListOf<Boolean>()
        FenriLorSDK.requestScreenshotPermission(host) { results += it }
        // Each answer finishes the prompt activity and reaches its own callback, in order: false,
        // then true.
        assertTrue(answer(PackageManager.PERMISSION_DENIED).isFinishing)
        FenriLorSDK.requestScreenshotPermission(host) { results += it }
        assertTrue(answer(PackageManager.PERMISSION_GRANTED).isFinishing)
        assertEquals(listOf(false, true), results)
        // The static callback is cleared once used, so no listener outlives its request.
        assertNull(PermissionRequestActivity.pendingCallback)

        // Answering the dialog doesn't change Robolectric's granted set, so the grant is applied
        // here before the already-granted path is checked.
        shadowOf(app).grantPermissions(permission)
        assertTrue(FenriLorSDK.hasScreenshotPermission(app))
        FenriLorSDK.requestScreenshotPermission(host) { results += it }
        // Already granted: the callback gets true at once and no activity is started.
        assertEquals(listOf(false, true, true), results)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun requestPermissionsOnStartAsksOnceWhenTheFirstActivityResumes() {
        System.setProperty("fenrilor.apiUrl", "http://127.0.0.1:9/")
        FenriLorSDK.start(config(screenshotDetection = true, requestPermissionsOnStart = true))
        // start() alone asks nothing.
        assertNull(shadowOf(app).nextStartedActivity)

        Robolectric.buildActivity(ComponentActivity::class.java).setup()
        // The first activity to resume triggers the prompt; a second one does not, even though the
        // permission is still not granted.
        assertEquals(PermissionRequestActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        Robolectric.buildActivity(ComponentActivity::class.java).setup()
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(FenriLorSDK.hasScreenshotPermission(app))
    }
}
