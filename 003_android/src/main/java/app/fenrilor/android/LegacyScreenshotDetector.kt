package app.fenrilor.android

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Detects screenshots using a ContentObserver on MediaStore images.
 *
 * @param context The Android context
 * @param scope Coroutine scope for background work (default: IO dispatcher)
 * @param currentTimeMillis Function to get current time
 * @param onScreenshotDetected Callback when screenshot is detected
 */
class LegacyScreenshotDetector(
    private val context: Context,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
    private val currentTimeMillis: () -> Long = { System.currentTimeMillis() },
    private val onScreenshotDetected: (Uri) -> Unit
) {
    private var contentObserver: ContentObserver? = null
    private val handler = Handler(Looper.getMainLooper())
    private var lastScreenshotTime = 0L
    private val screenshotDebounceMs = 1000L // Prevent multiple triggers for same screenshot
    internal var isStarted = false
        private set

    /**
     * Start listening for screenshots using ContentObserver
     */
    fun start() {
        if (isStarted) {
            FenriLorSDK.internalSdkLog("Legacy screenshot detector already started")
            return
        }

        try {
            // Bound to the main-looper handler, so onChange runs on the main thread; the cursor
            // query is moved into the coroutine scope.
            contentObserver = object : ContentObserver(handler) {
                override fun onChange(selfChange: Boolean, uri: Uri?) {
                    super.onChange(selfChange, uri)
                    // Changes with no URI are ignored because isScreenshot needs a row to query.
                    if (uri != null) {
                        handleMediaChange(uri)
                    }
                }
            }

            // Watch MediaStore images for changes
            context.contentResolver.registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true,
                contentObserver!!
            )

            // Set only after registration succeeds, so a failed start can be retried.
            isStarted = true
            FenriLorSDK.internalSdkLog("Legacy screenshot detector started successfully")
            
        } catch (e: Exception) {
            FenriLorSDK.internalSdkLog("Failed to start legacy screenshot detector: ${e.message}", true)
        }
    }

    /**
     * Stop listening for screenshots and clean up
     */
    fun stop() {
        if (!isStarted) return

        try {
            contentObserver?.let {
                context.contentResolver.unregisterContentObserver(it)
            }
            contentObserver = null
            // Cancels pending debounce and delay jobs so that no callback is posted after stop.
            // The scope itself stays usable for a later start.
            scope.coroutineContext.cancelChildren()
            isStarted = false
            
            FenriLorSDK.internalSdkLog("Legacy screenshot detector stopped")
        } catch (e: Exception) {
            FenriLorSDK.internalSdkLog("Error stopping legacy screenshot detector: ${e.message}", true)
        }
    }

    internal fun handleMediaChange(uri: Uri) {
        scope.launch {
            try {
                // Debounce multiple rapid changes
                val currentTime = currentTimeMillis()
                // Gated on the time of the last accepted screenshot only; rejected changes do not
                // move it. With 1000 ms, a match at 10 000 blocks changes until 11 000. The check
                // and the write run under one lock, so of several changes at once only one passes.
                val accepted = synchronized(this@LegacyScreenshotDetector) {
                    if (currentTime - lastScreenshotTime < screenshotDebounceMs) {
                        return@launch
                    }

                    // Check if this is likely a screenshot. The time is written before the 100 ms
                    // delay so other change events for the same capture hit the debounce while
                    // this one waits.
                    isScreenshot(uri).also { if (it) lastScreenshotTime = currentTime }
                }
                if (accepted) {
                    FenriLorSDK.internalSdkLog("Screenshot detected at URI: $uri")
                    
                    // Small delay before dispatching the callback
                    delay(100)
                    
                    // Dispatch callback on main thread
                    handler.post {
                        onScreenshotDetected(uri)
                    }
                }
            } catch (e: Exception) {
                FenriLorSDK.internalSdkLog("Error handling media change: ${e.message}", true)
            }
        }
    }

    internal fun isScreenshot(uri: Uri): Boolean {
        return try {
            val projection = arrayOf(
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_ADDED
            )

            context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)
                    val dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                    val dateAddedIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)

                    // Any missing column means the row cannot be judged, so it is treated as not a
                    // screenshot.
                    if (nameIndex == -1 || dataIndex == -1 || dateAddedIndex == -1) {
                        return@use false
                    }

                    val displayName = cursor.getString(nameIndex) ?: ""
                    val filePath = cursor.getString(dataIndex) ?: ""
                    val dateAdded = cursor.getLong(dateAddedIndex)

                    // Check if image was added very recently (within last 5 seconds)
                    val currentTimeSeconds = currentTimeMillis() / 1000 // Convert to seconds
                    // DATE_ADDED is in seconds, so the time is divided by 1000 first. Example: an
                    // image added at 1 700 000 000 is still recent at 1 700 000 005 and not at 1
                    // 700 000 006. A DATE_ADDED in the future gives a negative gap and also counts
                    // as recent.
                    val isRecent = (currentTimeSeconds - dateAdded) <= 5

                    // A stale change, more than 5 seconds old, returns false right away, so edits
                    // or deletions of older images never count as screenshots.
                    if (!isRecent) return false

                    val lowerDisplayName = displayName.lowercase(Locale.ROOT)
                    val lowerFilePath = filePath.lowercase(Locale.ROOT)

                    // Check naming patterns that indicate screenshots
                    // A keyword may match either the display name or the full path, so files
                    // inside a screenshots folder match even with a plain name. Both were
                    // lowercased with Locale.ROOT so that the comparison does not depend on the
                    // device locale.
                    return ScreenshotLocator.KEYWORDS.any { keyword ->
                        lowerDisplayName.contains(keyword) ||
                        lowerFilePath.contains(keyword)
                    }
                }
            }
            
            false
        } catch (e: Exception) {
            FenriLorSDK.internalSdkLog("Error checking if URI is screenshot: ${e.message}", true)
            false
        }
    }
}
