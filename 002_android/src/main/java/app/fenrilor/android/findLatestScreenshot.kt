package app.fenrilor.android

import android.content.Context
import android.net.Uri

/** Looks up the latest screenshot taken since [sinceMillis] for auto-attaching. */
private fun findLatestScreenshot(context: Context, sinceMillis: Long): Uri? =
    ScreenshotLocator.findLatest(context, sinceMillis)
