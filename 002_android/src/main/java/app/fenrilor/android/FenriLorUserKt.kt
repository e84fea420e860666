@file:JvmName("FenriLorUserKt")

package app.fenrilor.android

/**
 * Translate a [FenriLorUser] into the namespaced tag subset the SDK
 * persists. Fields are trimmed; empty ones are skipped.
 */
internal fun FenriLorUser.toReservedKeys(): Map<String, String> {
    // Only non-blank fields become entries, so the result may be empty when the id is blank and
    // role and email are null or blank.
    val out = mutableMapOf<String, String>()
    val cleanId = id.trim()
    if (cleanId.isNotEmpty()) out[AccountKeys.ID] = cleanId
    val cleanRole = role?.trim()
    // A role of "  " trims to empty and is left out rather than stored as an empty value.
    if (!cleanRole.isNullOrEmpty()) out[AccountKeys.ROLE] = cleanRole
    val cleanEmail = email?.trim()
    if (!cleanEmail.isNullOrEmpty()) out[AccountKeys.EMAIL] = cleanEmail
    return out
}
