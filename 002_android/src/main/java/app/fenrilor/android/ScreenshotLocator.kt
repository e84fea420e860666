package app.fenrilor.android

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.util.Locale

/**
 * Finds the newest screenshot in MediaStore.
 */
object ScreenshotLocator {
    /** Name or path fragments (lowercase) that mark an image as a screenshot. */
    internal val KEYWORDS = listOf(
        "screenshot", "screen_shot", "screencap",
        "screen_capture", "screen-", "/screenshots/", "/screencapture/"
    )

    /**
     * The newest image added at or after [sinceMillis] whose name or path marks it as a
     * screenshot, or null (no match, no permission, query failure).
     */
    fun findLatest(context: Context, sinceMillis: Long): Uri? {
        // Without the media read permission the lookup returns the same null as for no match.
        if (!PermissionUtils.hasPermission(context)) return null
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
        )
        return try {
            // DATE_ADDED is compared in whole seconds, so the bound is truncated: a sinceMillis of
            // 12_999 becomes 12, which also admits images added earlier in that same second.
            context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                "${MediaStore.Images.Media.DATE_ADDED} >= ?",
                // DATE_ADDED is in seconds.
                arrayOf((sinceMillis / 1000).toString()),
                "${MediaStore.Images.Media.DATE_ADDED} DESC",
            )?.use { cursor ->
                val idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                val nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
                val dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                // Rows arrive newest first, so the first keyword match is the newest screenshot
                // and later rows are never read.
                while (cursor.moveToNext()) {
                    // A null name or path becomes empty and only fails the match. Locale.ROOT
                    // keeps lowercasing the same in every device language.
                    val name = cursor.getString(nameIndex).orEmpty().lowercase(Locale.ROOT)
                    val path = cursor.getString(dataIndex).orEmpty().lowercase(Locale.ROOT)
                    if (KEYWORDS.any { name.contains(it) || path.contains(it) }) {
                        return@use ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            cursor.getLong(idIndex),
                        )
                    }
                }
                null
            }
        } catch (e: Exception) {
            FenriLorSDK.internalSdkLog("Screenshot lookup failed: ${e.message}", isError = true)
            null
        }
    }
}
