package app.fenrilor.android

import android.app.Activity
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Android 14+ screenshot detection for one activity through [Activity.ScreenCaptureCallback].
 * On a capture it looks up the new image with [ScreenshotLocator] off the main thread and reports
 * its Uri on the main thread.
 */
@RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
class ModernScreenshotDetector(
    private val activity: Activity,
    private val onScreenshotDetected: (Uri) -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob lets one failed lookup leave the scope usable for later captures. IO is used
     * because findLatest runs a MediaStore query.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A single instance, so unregister removes the same object that was registered.
     */
    private val callback = Activity.ScreenCaptureCallback { onScreenCaptured() }
    private var started = false

    fun start() {
        if (started) return
        activity.registerScreenCaptureCallback(activity.mainExecutor, callback)
        started = true
        FenriLorSDK.internalSdkLog("Modern screenshot detector started for ${activity.javaClass.simpleName}")
    }

    fun stop() {
        if (!started) return
        activity.unregisterScreenCaptureCallback(callback)
        // The children are cancelled, not the scope, so start() after stop() still works.
        scope.coroutineContext.cancelChildren()
        started = false
    }

    private fun onScreenCaptured() {
        // The callback can arrive before the image is in MediaStore, so the lookup looks back a
        // few seconds and tries again a few times.
        val sinceMillis = System.currentTimeMillis() - LOOKBACK_MS
        // sinceMillis is fixed at capture time, so every retry searches the same window.
        scope.launch {
            repeat(ATTEMPTS) { attempt ->
                val uri = ScreenshotLocator.findLatest(activity, sinceMillis)
                if (uri != null) {
                    // Delivered on the main looper because the lookup runs on IO threads.
                    handler.post { onScreenshotDetected(uri) }
                    return@launch
                }
                // With 3 attempts there are at most 2 pauses of 500 ms, about 1 s plus query time
                // before giving up.
                if (attempt < ATTEMPTS - 1) delay(RETRY_DELAY_MS)
            }
            FenriLorSDK.internalSdkLog("Screen capture detected but no screenshot found in MediaStore")
        }
    }

    private companion object {
        const val LOOKBACK_MS = 5_000L
        const val ATTEMPTS = 3
        const val RETRY_DELAY_MS = 500L
    }
}
