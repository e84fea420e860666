package app.fenrilor.android

import android.content.Context
import androidx.annotation.RestrictTo

/**
 * Configuration for the FenriLor SDK.
 * Use the builder to create an instance.
 */
class FenriLorConfig(
    /**
     * Application context for SDK initialization.
     */
    internal val context: Context,

    /**
     * API key for authentication (must start with "fb_")
     */
    val apiKey: String,

    /**
     * Whether screenshot detection is enabled (default: true)
     */
    val screenshotDetection: Boolean,

    /**
     * Debug mode for verbose logging (default: false)
     */
    val debug: Boolean,

    /**
     * Whether the SDK should request permissions on start (default: false).
     */
    val requestPermissionsOnStart: Boolean,

    /** Wrapper SDK tag. Null for native integrations. */
    internal val wrapperSdk: String? = null,
) {
    /**
     * API_URL ends with a slash, so paths appended to it need no leading slash.
     */
    companion object {
        /**
         * API endpoint for FenriLor backend
         */
        const val API_URL = "https://api.sdk-backend.example/prod/"
    }

    /**
     * Builder for FenriLorConfig
     */
    class Builder(private val context: Context) {
        /**
         * Null until apiKey() is called; build() throws if it is still null.
         */
        private var apiKey: String? = null
        /**
         * Screenshot detection is on unless the caller turns it off; the other two flags start
         * off.
         */
        private var screenshotDetection: Boolean = true
        private var debug: Boolean = false
        private var requestPermissionsOnStart: Boolean = false
        /**
         * Stays null for native integrations; only set through the library-group wrapperSdk()
         * call.
         */
        private var wrapperSdk: String? = null

        /**
         * Set the API key (required)
         * A non-empty key must start with "fb_" and be longer than 10 characters
         */
        fun apiKey(apiKey: String) = apply { this.apiKey = apiKey }

        /**
         * Enable or disable screenshot detection (optional, default: true).
         */
        fun screenshotDetection(enabled: Boolean) = apply { this.screenshotDetection = enabled }

        /**
         * Enable or disable debug logging (optional, default: false)
         * When enabled, additional debug information will be logged
         */
        fun debug(enabled: Boolean) = apply { this.debug = enabled }

        /**
         * Enable or disable requesting permissions on start (optional, default: false).
         */
        fun requestPermissionsOnStart(enabled: Boolean) = apply { this.requestPermissionsOnStart = enabled }

        /** Internal: sets the wrapper SDK tag. */
        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
        fun wrapperSdk(tag: String) = apply { this.wrapperSdk = tag }

        /**
         * Build the FenriLorConfig instance
         * @throws IllegalArgumentException if required fields are missing or invalid
         */
        fun build(): FenriLorConfig {
            // A null key means apiKey() was never called, which is the only case reported as
            // missing.
            val key = apiKey
                ?: throw IllegalArgumentException("API key is required. Set it using apiKey()")

            // An empty key passes this check and is kept as is; only a non-empty key must start
            // with "fb_" and have at least 11 characters, so "fb_1234567" (10 characters) is
            // rejected.
            if (key.isNotEmpty() && (!key.startsWith("fb_") || key.length <= 10)) {
                throw IllegalArgumentException(
                    "Invalid API key format. API key must start with 'fb_' and be longer than 10 characters."
                )
            }

            // Storing the application context rather than the given one keeps the config from
            // holding on to an Activity.
            return FenriLorConfig(
                context = context.applicationContext,
                apiKey = key,
                screenshotDetection = screenshotDetection,
                debug = debug,
                requestPermissionsOnStart = requestPermissionsOnStart,
                wrapperSdk = wrapperSdk,
            )
        }
    }
}
