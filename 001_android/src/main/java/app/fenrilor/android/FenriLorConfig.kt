package app.fenrilor.android

import android.content.Context

/**
 * Configuration for FenriLor SDK
 * Use FenriLorConfig.Builder to create an instance
 */
class FenriLorConfig(
  val context: Context,
  val apiKey: String,
  val enableScreenshotDetection: Boolean,
  val enableSdkLogging: Boolean,
) {

  /**
   * Builder for FenriLorConfig
   */
  class Builder(private val context: Context) {
    private var apiKey: String? = null
    /**
     * By default screenshot detection is on and SDK logging is off.
     */
    private var enableScreenshotDetection: Boolean = true
    private var enableSdkLogging: Boolean = false

    /**
     * Set the API key (required)
     * @param apiKey FenriLor API key (starts with 'fb_')
     */
    fun apiKey(apiKey: String) = apply {
      this.apiKey = apiKey
    }

    /**
     * Enable or disable screenshot detection (default: true)
     */
    fun enableScreenshotDetection(enabled: Boolean) = apply {
      this.enableScreenshotDetection = enabled
    }

    /**
     * Enable or disable SDK logging (default: false)
     */
    fun enableSdkLogging(enabled: Boolean) = apply {
      this.enableSdkLogging = enabled
    }

    /**
     * Build the configuration
     * @throws IllegalArgumentException if API key is missing or has an invalid format
     */
    fun build(): FenriLorConfig {
      // A missing key throws. An empty string gets through, because the prefix check below applies
      // only to non-empty keys.
      val finalApiKey = apiKey ?: throw IllegalArgumentException(
        "API key is required. Set it using apiKey()"
      )
      
      if (finalApiKey.isNotEmpty() && !finalApiKey.startsWith("fb_")) {
        throw IllegalArgumentException(
          "Invalid API key format. API key must start with 'fb_'"
        )
      }

      // Only the application context is stored, so the config never holds an Activity.
      return FenriLorConfig(
        context = context.applicationContext,
        apiKey = finalApiKey,
        enableScreenshotDetection = enableScreenshotDetection,
        enableSdkLogging = enableSdkLogging,
      )
    }
  }

  /**
   * The base URL ends in '/', which Retrofit requires, and "reports" in ApiService resolves
   * relative to it.
   */
  companion object {
    /** API base URL */
    const val API_URL = "https://api.fenrilor.example/prod/"
  }
}
