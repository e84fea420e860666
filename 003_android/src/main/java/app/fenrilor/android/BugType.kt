package app.fenrilor.android

import androidx.annotation.StringRes

/**
 * The kinds of issue a tester can pick when reporting a bug in-app; the labels are string-resource
 * ids so they localize.
 */
internal enum class BugType(@param:StringRes val labelRes: Int) {
    /**
     * Each label comes from a string resource, so a new entry needs its own string.
     */
    BUG(R.string.fenrilor_type_bug),
    UI(R.string.fenrilor_type_ui),
    CRASH(R.string.fenrilor_type_crash),
}
