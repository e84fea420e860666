/*
 * Holds the SDK version as a compile-time string constant.
 */
package app.fenrilor.android

internal const val SDK_VERSION: String = "1.2.0"
