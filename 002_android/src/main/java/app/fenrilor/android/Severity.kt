package app.fenrilor.android

import androidx.annotation.StringRes

/**
 * How badly the bug hurts; each level carries the string resource used as its visible label.
 */
enum class Severity(@param:StringRes val labelRes: Int) {
    /**
     * Declaration order is the chip order on the form, and the constant name is what gets
     * submitted.
     */
    LOW(R.string.fenrilor_severity_low),
    MEDIUM(R.string.fenrilor_severity_medium),
    HIGH(R.string.fenrilor_severity_high),
}
