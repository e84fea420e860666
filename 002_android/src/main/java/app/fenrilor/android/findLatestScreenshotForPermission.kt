package app.fenrilor.android

import android.content.Context
import android.net.Uri

/** Same lookup, used after the auto-attach permission has been granted. */
fun findLatestScreenshotForPermission(context: Context, sinceMillis: Long): Uri? =
    ScreenshotLocator.findLatest(context, sinceMillis)
