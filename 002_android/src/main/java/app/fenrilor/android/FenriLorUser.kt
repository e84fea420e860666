package app.fenrilor.android

/**
 * End-user identity, translated into reserved account keys by [toReservedKeys].
 */
data class FenriLorUser(
    val id: String,
    val role: String? = null,
    val email: String? = null,
)
