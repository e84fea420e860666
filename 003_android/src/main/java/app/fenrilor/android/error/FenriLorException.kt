package app.fenrilor.android.error

/**
 * A failed request, as mapped by [ErrorMapper]; its message is the text shown to the user.
 */
class FenriLorException(val error: FenriLorError) : Exception(error.message, error.cause)

/**
 * One error value for both HTTP and network failures.
 *
 * @property status the HTTP status, or null when no response arrived
 * @property code the server's error code, when it sent one
 * @property message the text for the user
 */
data class FenriLorError(
    val status: Int?,
    val code: String?,
    val message: String,
    val cause: Throwable? = null,
)
