package app.fenrilor.android

/** SDK version string. */
const val SDK_VERSION = "1.4.0"
