package app.fenrilor.android

import android.content.Context
import androidx.compose.runtime.internal.StabilityInferred

/**
 * Configuration for FenriLor SDK
 *
 * @property apiKey FenriLor API key (required)
 * @property screenshotDetection Enable automatic screenshot detection (default: true)
 * @property debug Enable debug logging (default: false)
 * @property requestPermissionsOnStart Request permissions as soon as the SDK starts (default: false)
 */
@StabilityInferred(parameters = 0)
class FenriLorConfig(
    internal val context: Context,
    val apiKey: String,
    val screenshotDetection: Boolean,
    val debug: Boolean,
    val requestPermissionsOnStart: Boolean
) {
    companion object {
        /**
         * The FenriLor production ingestion endpoint.
         */
        const val API_URL = "https://api.example/prod/"
    }

    /**
     * Builder for [FenriLorConfig]
     */
    class Builder(private val context: Context) {
        private var apiKey: String? = null
        /**
         * Screenshot detection is on unless disabled; debug and permission requests stay off
         * unless enabled.
         */
        private var screenshotDetection: Boolean = true
        private var debug: Boolean = false
        private var requestPermissionsOnStart: Boolean = false

        fun apiKey(apiKey: String) = apply { this.apiKey = apiKey }

        fun screenshotDetection(enabled: Boolean) = apply { this.screenshotDetection = enabled }

        fun debug(enabled: Boolean) = apply { this.debug = enabled }

        fun requestPermissionsOnStart(enabled: Boolean) = apply { this.requestPermissionsOnStart = enabled }

        fun build(): FenriLorConfig {
            // Throws IllegalArgumentException, like require below, so callers need to catch only
            // one exception type.
            val finalApiKey = apiKey
                ?: throw IllegalArgumentException("API key is required. Set it using apiKey()")

            // An empty key passes without a format check; only a null key is rejected.
            if (finalApiKey.isNotEmpty()) {
                // The length must be strictly greater than 10, so the "fb_" prefix plus at least
                // eight more characters.
                val isValidFormat = finalApiKey.startsWith("fb_") && finalApiKey.length > 10
                require(isValidFormat) {
                    "Invalid API key format. API key must start with 'fb_' and be longer than 10 characters."
                }
            }

            return FenriLorConfig(
                context = context.applicationContext,
                apiKey = finalApiKey,
                screenshotDetection = screenshotDetection,
                debug = debug,
                requestPermissionsOnStart = requestPermissionsOnStart
            )
        }
    }
}
