package app.fenrilor.android.error

import app.fenrilor.android.FenriLorSDK
import app.fenrilor.android.R

/**
 * Turns an HTTP error response or a thrown exception into a [FenriLorError].
 */
internal object ErrorMapper {
    /**
     * The server's message when it sent one, else the "failed with code" text with the status.
     */
    fun fromHttp(status: Int, code: String?, message: String?): FenriLorError {
        // A blank message counts as missing. Without appContext, status 503 gives "HTTP 503".
        val text = message?.takeIf { it.isNotBlank() }
            ?: FenriLorSDK.appContext?.getString(R.string.fenrilor_error_submit_failed_with_code, status)
            ?: "HTTP $status"
        return FenriLorError(status, code, text)
    }

    /**
     * No response arrived (no connection, timeout, unreadable body): the network-error text.
     */
    fun fromThrowable(e: Throwable): FenriLorError {
        // The localized network text takes priority over the exception message. The exception
        // itself is kept as the cause.
        val text = FenriLorSDK.appContext?.getString(R.string.fenrilor_error_network)
            ?: e.message
            ?: e.javaClass.simpleName
        return FenriLorError(null, null, text, e)
    }
}
