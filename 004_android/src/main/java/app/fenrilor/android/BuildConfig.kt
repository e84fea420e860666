package app.fenrilor.android

/**
 * SDK version reported in bug report metadata
 */
internal const val SDK_VERSION = "1.0.0"
