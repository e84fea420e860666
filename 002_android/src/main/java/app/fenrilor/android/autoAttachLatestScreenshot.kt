package app.fenrilor.android

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * After the permission is granted, attaches the latest screenshot taken since
 * [autoAttachSinceMillis] if there is room; falls back to the photo picker when none is found.
 */
suspend fun autoAttachLatestScreenshot(
    selectedScreenshotUris: SnapshotStateList<Uri>,
    launchPhotoPicker: () -> Unit,
    context: Context,
    autoAttachSinceMillis: Long,
    sdkSuppliedScreenshot: MutableState<Boolean>
) {
    // Runs the lookup on the IO dispatcher so the screenshot query stays off the calling thread.
    val latest = withContext(Dispatchers.IO) {
        findLatestScreenshotForPermission(context, autoAttachSinceMillis)
    }
    // Caps attachments at four; a found screenshot is dropped silently when four are already
    // selected, and the picker does not open either.
    if (latest != null && selectedScreenshotUris.size < MAX_SCREENSHOTS) {
        val wasEmpty = selectedScreenshotUris.isEmpty()
        selectedScreenshotUris.add(latest)
        // Only marks the screenshot as SDK-supplied when it became the first attachment.
        if (wasEmpty) sdkSuppliedScreenshot.value = true
        FenriLorSDK.internalSdkLog("Auto-attached latest screenshot: $latest")
    } else if (latest == null) {
        FenriLorSDK.internalSdkLog("Permission granted but no recent screenshot found in MediaStore")
        launchPhotoPicker()
    }
}
