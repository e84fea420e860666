package app.fenrilor.android

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import app.fenrilor.android.internal.ForegroundActivityTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Main FenriLor SDK singleton
 *
 * This is the public API for the FenriLor SDK. All interactions with the SDK
 * should go through this singleton.
 */
@SuppressLint("StaticFieldLeak")
object FenriLorSDK {
    private const val TAG = "FenriLorSDK"

    // SDK State
    private var config: FenriLorConfig? = null

    // Screenshot detection — exactly one of the two backends is active at a time,
    // chosen at runtime by the Android API level.
    private var legacyDetector: LegacyScreenshotDetector? = null
    private var modernActivityBinder: ModernDetectorActivityBinder? = null

    // Startup permission requester (active only while waiting for the app to
    // reach a foreground Activity before requesting the screenshot permission).
    private var startupPermissionRequester: StartupPermissionRequester? = null
    private var apiClientOrNull: ApiClient? = null
    private var loggerOrNull: Logger? = null
    private val sdkScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Custom data - persists across all bug reports until cleared or app exits
    @Volatile
    private var customData: Map<String, String> = emptyMap()
    private val customDataLock = Any()

    // Organization settings
    @Volatile
    private var showBranding: Boolean = false

    /**
     * Check if SDK is initialized
     */
    @JvmStatic
    fun isInitialized(): Boolean = config != null

    /**
     * Check if legacy (pre-Android 14) screenshot detection is active
     */
    internal val isLegacyDetectorActive: Boolean
        get() = legacyDetector != null

    /**
     * Check if modern (Android 14+) screenshot detection is active
     */
    internal val isModernDetectorActive: Boolean
        get() = modernActivityBinder != null

    /**
     * Get the API client (internal use)
     */
    internal val apiClient: ApiClient
        get() = apiClientOrNull ?: throw IllegalStateException("SDK not initialized")

    /**
     * The application context of the current config, for resource texts (internal use)
     */
    internal val appContext: Context?
        get() = config?.context

    /**
     * Get the logger (internal use)
     */
    internal val logger: Logger
        get() = loggerOrNull ?: throw IllegalStateException("SDK not initialized")

    /**
     * Get custom data set via setCustomData() (internal use)
     */
    internal fun getCustomData(): Map<String, String> = customData

    /**
     * Get the organization's branding setting (internal use)
     */
    internal fun getShowBranding(): Boolean = showBranding

    /**
     * Get SDK coroutine scope (internal use)
     */
    internal val scope: CoroutineScope
        get() = sdkScope

    /**
     * Start the FenriLor SDK
     *
     * @param config SDK configuration
     */
    @JvmStatic
    fun start(config: FenriLorConfig) {
        // Calling start() twice tears everything down first, so detectors and lifecycle callbacks
        // from the earlier config are not left registered alongside the new ones.
        if (this.config != null) {
            internalSdkLog("SDK already initialized, re-initializing...")
            shutdown()
        }

        this.config = config
        this.apiClientOrNull = ApiClient(config)
        this.loggerOrNull = Logger()

        // Fetch organization settings
        sdkScope.launch {
            // Runs on the main dispatcher after start() returns, so getShowBranding() reads false
            // until the fetch finishes. It also stays false when the client is already gone or
            // returns null.
            showBranding = apiClientOrNull?.fetchShowBranding() ?: false
        }

        internalSdkLog("SDK initialized successfully")
        internalSdkLog("API URL: https://sdk-api.example/prod/")
        internalSdkLog("Screenshot detection: ${if (config.screenshotDetection) "enabled" else "disabled"}")

        // Start screenshot detection if enabled. Both backends are managed
        // internally: the SDK picks legacy (API < 34) or modern (API 34+) at
        // runtime, and on the modern path walks the activity lifecycle so only
        // the foreground Activity is observed.
        if (config.screenshotDetection) {
            startScreenshotDetection()
        }

        // Optionally prompt for the screenshot permission at startup so it's
        // ready before the user takes a screenshot. Deferred until an Activity
        // reaches foreground.
        if (config.requestPermissionsOnStart && config.screenshotDetection) {
            if (PermissionUtils.shouldRequestPermission(config.context)) {
                registerStartupPermissionRequester(config.context)
            }
        }
    }

    /**
     * Arm a one-shot Activity lifecycle callback that fires the permission
     * request as soon as the first foreground Activity resumes after start().
     * Covers the Application-context case too, where the caller has no
     * Activity reference of their own.
     */
    private fun registerStartupPermissionRequester(context: Context) {
        val application = context.applicationContext as? Application
            ?: run {
                internalSdkLog("Application context unavailable; cannot auto-request startup permission", isError = true)
                return
            }

        // A null permission means none is required on this device, so no requester is armed.
        val permission = PermissionUtils.getRequiredPermission() ?: return
        val requester = StartupPermissionRequester(permission) { self, app ->
            app.unregisterActivityLifecycleCallbacks(self)
            // Clears the field only if it still points at this requester, so an older requester
            // finishing late cannot null out a newer one registered by a later start().
            if (startupPermissionRequester === self) startupPermissionRequester = null
        }
        application.registerActivityLifecycleCallbacks(requester)
        startupPermissionRequester = requester
        internalSdkLog("Startup permission requester registered ($permission)")
    }

    /**
     * Picks the right detection backend (legacy pre-14, modern 14+) and starts
     * it. Does nothing if config is null. Errors are logged but not
     * propagated — a missing permission or unsupported environment
     * shouldn't break host-app initialization.
     */
    private fun startScreenshotDetection() {
        val cfg = config ?: return
        val onScreenshot: (Uri) -> Unit = { uri ->
            internalSdkLog("Screenshot detected: $uri")
            launchBugReportActivity(cfg.context, uri, autoAttach = true)
        }

        try {
            // API 34 is Android 14. At this level and above the modern backend follows the
            // foreground Activity. Below it the legacy detector is started once against the config
            // context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val app = cfg.context.applicationContext as? Application
                // Without an Application the binder cannot receive lifecycle callbacks, so modern
                // detection is skipped and only an error is logged.
                if (app != null) {
                    val binder = ModernDetectorActivityBinder(onScreenshot)
                    app.registerActivityLifecycleCallbacks(binder)
                    modernActivityBinder = binder

                    // If an Activity is already in the foreground, bind the
                    // detector to it immediately rather than waiting for the
                    // next onActivityResumed callback.
                    ForegroundActivityTracker.current?.let(binder::bind)

                    internalSdkLog("Screenshot detection started (modern, Android 14+)")
                } else {
                    internalSdkLog("Application context unavailable; cannot start modern screenshot detection", isError = true)
                }
            } else {
                val legacy = LegacyScreenshotDetector(cfg.context) { uri -> onScreenshot(uri) }
                legacy.start()
                legacyDetector = legacy
                internalSdkLog("Screenshot detection started (legacy, Android < 14)")
            }
        } catch (e: Exception) {
            // Catches any failure so the host's call to start() still completes. The SDK stays
            // initialized, but no backend is active and neither detector field is set.
            internalSdkLog("Failed to start screenshot detection: ${e.message}", isError = true)
        }
    }

    /**
     * Stops whichever detection backend is currently active.
     */
    private fun stopScreenshotDetection() {
        // Unregisters before stopping, so no further resume can rebind a new detector after
        // stopCurrent() has run.
        modernActivityBinder?.let { binder ->
            (config?.context?.applicationContext as? Application)?.unregisterActivityLifecycleCallbacks(binder)
            binder.stopCurrent()
        }
        modernActivityBinder = null

        legacyDetector?.stop()
        legacyDetector = null

        internalSdkLog("Screenshot detection stopped")
    }

    /**
     * Open the bug report screen manually
     *
     * @param context Android context (Activity or Application)
     * @param screenshotUri Optional screenshot URI to attach
     */
    @JvmStatic
    @JvmOverloads
    fun openBugReportScreen(context: Context, screenshotUri: Uri? = null) {
        launchBugReportActivity(context, screenshotUri, autoAttach = false)
    }

    private fun launchBugReportActivity(
        context: Context,
        screenshotUri: Uri?,
        autoAttach: Boolean
    ) {
        // A screenshot callback or a manual call arriving after shutdown() finds config null and
        // returns here without launching anything.
        if (!isInitialized()) {
            internalSdkLog("Cannot open bug report screen: SDK not initialized", isError = true)
            return
        }

        try {
            val intent = Intent(context, BugReportActivity::class.java).apply {
                screenshotUri?.let {
                    putExtra("screenshot_uri", it.toString())
                }
                if (autoAttach) {
                    putExtra("auto_attach", true)
                }
                // Needed because the context may be the Application or the config context from the
                // screenshot callback, and starting an Activity from a non-Activity context
                // requires a new task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            context.startActivity(intent)
            internalSdkLog("Opened bug report screen (autoAttach=$autoAttach)")
        } catch (e: Exception) {
            internalSdkLog("Failed to open bug report screen: ${e.message}", isError = true)
        }
    }

    /**
     * Shutdown the SDK and cleanup resources
     */
    @JvmStatic
    fun shutdown() {
        internalSdkLog("Shutting down SDK...")

        // Stop whichever screenshot detection backend is active
        stopScreenshotDetection()

        // Removes a requester that never fired, for example when shutdown() runs before any
        // Activity resumed. This uses the config context, so it must come before config is cleared
        // below.
        startupPermissionRequester?.let { requester ->
            (config?.context?.applicationContext as? Application)
                ?.unregisterActivityLifecycleCallbacks(requester)
        }
        startupPermissionRequester = null

        // Clear resources
        loggerOrNull?.clear()
        loggerOrNull = null
        apiClientOrNull = null
        // Must come after stopScreenshotDetection() and the requester cleanup above, since both
        // reach the Application through config.
        config = null

        // Reset state
        showBranding = false
        synchronized(customDataLock) {
            customData = emptyMap()
        }
    }

    /**
     * Log a message (convenience method)
     */
    @JvmStatic
    fun log(level: LogLevel, message: String) {
        // Does nothing before start() or after shutdown().
        loggerOrNull?.log(level, message)
    }

    /**
     * Set custom data to include with bug reports
     *
     * This is useful for adding context like userId, screen name, feature flags, etc.
     *
     * Custom data persists across all bug reports until explicitly cleared or app exits.
     *
     * Calling this method replaces any existing custom data.
     * To merge with existing custom data, use [addCustomData].
     *
     * Example:
     * ```kotlin
     * // Set user context
     * FenriLorSDK.setCustomData(mapOf("userId" to user.id, "userPlan" to "premium"))
     *
     * // Add more data (merges with existing)
     * FenriLorSDK.addCustomData(mapOf("feature" to "checkout", "abTest" to "v2"))
     *
     * // Add single key-value pair
     * FenriLorSDK.setCustomData("screen", "products")
     * ```
     *
     * @param data Map of key-value pairs to include in bug reports (replaces existing data)
     */
    @JvmStatic
    fun setCustomData(data: Map<String, String>) {
        synchronized(customDataLock) {
            // Copies the map, so later changes by the caller to a mutable map do not show up in
            // reports.
            this.customData = data.toMap()
        }
    }

    /**
     * Set a single custom data key-value pair
     *
     * This is a convenience method for setting a single key-value pair.
     * The data persists across all bug reports until cleared or app exits.
     *
     * Example:
     * ```kotlin
     * FenriLorSDK.setCustomData("screen", "products")
     * ```
     *
     * @param key The key for this data
     * @param value The value for this data
     */
    @JvmStatic
    fun setCustomData(key: String, value: String) {
        synchronized(customDataLock) {
            // Builds a new map rather than mutating, so a reader holding the previous snapshot
            // from getCustomData() never sees it change. The lock keeps concurrent writers from
            // losing each other's updates.
            customData = customData + (key to value)
        }
    }

    /**
     * Remove a single custom data key
     *
     * Example:
     * ```kotlin
     * FenriLorSDK.removeCustomData("tempKey")
     * ```
     *
     * @param key The key to remove from custom data
     */
    @JvmStatic
    fun removeCustomData(key: String) {
        synchronized(customDataLock) {
            if (customData.containsKey(key)) {
                customData = customData - key
            }
        }
    }

    /**
     * Add additional custom data key-value pairs to existing custom data
     *
     * New values will override existing keys.
     *
     * Example:
     * ```kotlin
     * FenriLorSDK.addCustomData(mapOf(
     *     "cartValue" to "99.99",
     *     "promoCode" to "SAVE20"
     * ))
     * ```
     *
     * @param data Map of key-value pairs to add (merges with existing data)
     */
    @JvmStatic
    fun addCustomData(data: Map<String, String>) {
        synchronized(customDataLock) {
            // Keys in data override existing ones. Merging an empty map leaves the current data
            // unchanged.
            customData = customData + data.toMap()
        }
    }

    /**
     * Clear all custom data
     *
     * The next bug report will start without any custom data unless
     * [setCustomData] is called again after clearing.
     *
     * Example:
     * ```kotlin
     * // User logs out - clear their context
     * FenriLorSDK.clearCustomData()
     *
     * // New user logs in
     * FenriLorSDK.setCustomData(mapOf("userId" to newUser.id))
     * ```
     */
    @JvmStatic
    fun clearCustomData() {
        synchronized(customDataLock) {
            customData = emptyMap()
        }
    }

    /**
     * Check if screenshot detection permission is granted.
     *
     * @param context Android context
     * @return true if permission is granted or not needed, false otherwise
     */
    @JvmStatic
    fun hasScreenshotPermission(context: Context): Boolean {
        return PermissionUtils.hasPermission(context)
    }

    /**
     * Get the required permission string for screenshot detection.
     * Returns null if no permission is required.
     *
     * @return Permission string or null
     */
    @JvmStatic
    fun getRequiredPermission(): String? {
        return PermissionUtils.getRequiredPermission()
    }

    /**
     * Check if permission should be requested.
     *
     * @param context Android context
     * @return true if permission should be requested, false otherwise
     */
    @JvmStatic
    fun shouldRequestPermission(context: Context): Boolean {
        return PermissionUtils.shouldRequestPermission(context)
    }

    /**
     * Request screenshot detection permission.
     * This method launches [PermissionRequestActivity], which reports the result to the callback.
     * If no permission is required or it is already granted, the callback is
     * invoked immediately with true.
     *
     * Example:
     * ```kotlin
     * FenriLorSDK.requestScreenshotPermission(this) { granted ->
     *     if (granted) {
     *         // Permission granted
     *     } else {
     *         // Permission denied
     *     }
     * }
     * ```
     *
     * @param activity The activity to use for permission request
     * @param callback Callback invoked with permission result (true if granted)
     */
    @JvmStatic
    fun requestScreenshotPermission(
        activity: ComponentActivity,
        callback: (Boolean) -> Unit
    ) {
        val permission = getRequiredPermission()

        // No permission required
        if (permission == null) {
            callback(true)
            return
        }

        // Already granted
        if (hasScreenshotPermission(activity)) {
            callback(true)
            return
        }

        // Set the pending callback
        PermissionRequestActivity.pendingCallback = callback

        // Launch permission request activity
        val intent = Intent(activity, PermissionRequestActivity::class.java).apply {
            putExtra("extra_permission", permission)
        }
        activity.startActivity(intent)
    }

    /**
     * Internal SDK logging
     */
    internal fun internalSdkLog(message: String, isError: Boolean = false) {
        val config = this.config
        // Output appears only with debug enabled. Once shutdown() clears config, every later
        // message, including errors, is dropped.
        if (config?.debug == true) {
            if (isError) {
                Log.e(TAG, message)
            } else {
                Log.d(TAG, message)
            }
        }
    }

    /**
     * [Application.ActivityLifecycleCallbacks] driving
     * [ModernScreenshotDetector] on Android 14+. When the foreground Activity
     * changes, the detector is stopped and rebound to the new Activity, so the
     * host's screenshot detection always attaches to whatever is on screen.
     */
    class ModernDetectorActivityBinder(
        private val onScreenshotDetected: (Uri) -> Unit,
    ) : Application.ActivityLifecycleCallbacks {

        private var current: ModernScreenshotDetector? = null
        private var boundActivity: Activity? = null

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityStarted(activity: Activity) {}

        override fun onActivityResumed(activity: Activity) {
            bind(activity)
        }

        override fun onActivityPaused(activity: Activity) {
            // Stops only when the Activity being paused is the one holding the detector, so a
            // pause from some other Activity leaves the bound detector running.
            if (activity === boundActivity) {
                stopCurrent()
            }
        }

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {}

        /**
         * Bind the detector to [activity] if not already bound to it. Called
         * from onActivityResumed (covers most cases) and explicitly from the
         * SDK's start() for the case where an Activity is already in the
         * foreground at startup time (onActivityResumed has already fired
         * before the callback is registered).
         */
        fun bind(activity: Activity) {
            // Repeated resumes of the same Activity keep the running detector. The current != null
            // check still allows a rebind after stopCurrent() has cleared it on pause.
            if (activity === boundActivity && current != null) return
            stopCurrent()
            val detector = ModernScreenshotDetector(activity, onScreenshotDetected)
            detector.start()
            current = detector
            boundActivity = activity
        }

        fun stopCurrent() {
            current?.stop()
            current = null
            boundActivity = null
        }
    }

    /**
     * One-shot lifecycle callback that auto-launches [PermissionRequestActivity]
     * the first time an Activity reaches foreground after [start] is called.
     * Reports completion through [onCompleted] after it fires, whether or not
     * the launch succeeded.
     */
    class StartupPermissionRequester(
        private val permission: String,
        private val onCompleted: (StartupPermissionRequester, Application) -> Unit,
    ) : Application.ActivityLifecycleCallbacks {

        private var fired = false

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}

        override fun onActivityResumed(activity: Activity) {
            // Guards against a second resume: the callback stays registered until onCompleted
            // unregisters it, and any resume that arrives before then must not launch a second
            // permission screen.
            if (fired) return
            fired = true
            try {
                // No-op callback — this path is fire-and-forget. The real
                // lifecycle of screenshot detection is managed by the SDK,
                // not by the permission callback.
                if (PermissionRequestActivity.pendingCallback == null) {
                    PermissionRequestActivity.pendingCallback = { }
                }

                val intent = Intent(activity, PermissionRequestActivity::class.java).apply {
                    putExtra("extra_permission", permission)
                }
                activity.startActivity(intent)
            } catch (e: Exception) {
                internalSdkLog("Failed to launch startup permission request: ${e.message}", isError = true)
            } finally {
                // Runs in finally, so the requester is unregistered whether or not startActivity
                // threw. Without it a failed launch would leave the callback armed and retry on
                // every later resume.
                onCompleted(this, activity.application)
            }
        }

        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
