/*
 * Holds the SDK settings: application context, API key, screenshot detection flag and debug flag.
 * Values are set through chained Builder calls, and build() rejects a missing or malformed key
 * before creating the config.
 */
package app.fenrilor.android

import android.content.Context

/**
 * Configuration for FenriLor SDK
 */
class FenriLorConfig(
    internal val context: Context,
    val apiKey: String,
    val screenshotDetection: Boolean,
    val debug: Boolean
) {
    companion object {
        const val API_URL = "https://reports-api.example/prod/"
    }

    /**
     * Builder for FenriLorConfig
     */
    class Builder(private val context: Context) {
        private var apiKey: String? = null
        /**
         * Screenshot detection is on and debug is off unless set.
         */
        private var screenshotDetection: Boolean = true
        private var debug: Boolean = false

        fun apiKey(apiKey: String) = apply { this.apiKey = apiKey }
        fun screenshotDetection(enabled: Boolean) = apply { this.screenshotDetection = enabled }
        fun debug(enabled: Boolean) = apply { this.debug = enabled }

        fun build(): FenriLorConfig {
            val key = apiKey ?: throw IllegalArgumentException("API key is required. Set it using apiKey()")

            // Validate API key format
            if (key.isNotEmpty() && (!key.startsWith("fb_") || key.length <= 10)) {
                // An empty key skips this check and is accepted; "fb_abc" (6 characters) fails,
                // while "fb_12345678" (11) passes.
                throw IllegalArgumentException("Invalid API key format. API key must start with 'fb_' and be longer than 10 characters.")
            }

            // Stores the application context, so a builder created from an Activity does not keep
            // that Activity referenced.
            return FenriLorConfig(
                context = context.applicationContext,
                apiKey = key,
                screenshotDetection = screenshotDetection,
                debug = debug
            )
        }
    }
}
