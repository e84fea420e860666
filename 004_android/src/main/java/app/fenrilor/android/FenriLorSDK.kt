package app.fenrilor.android

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.activity.ComponentActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * FenriLor SDK - Main entry point
 * 
 * Initialize once with [FenriLorSDK.start], passing a [FenriLorConfig].
 */
@SuppressLint("StaticFieldLeak")
object FenriLorSDK {
    private const val TAG = "FenriLorSDK"
    
    // Production API URL
    private const val API_BASE_URL = "https://api.service.example/prod/"
    
    private var config: FenriLorConfig? = null
    private var legacyDetector: LegacyScreenshotDetector? = null
    // API 34+ detection is driven per the foreground activity via
    // ModernDetectorActivityBinder (below); only one ModernScreenshotDetector
    // instance is ever active at a time.
    private var modernDetectorBinder: ModernDetectorActivityBinder? = null
    private var apiClient: ApiClient? = null
    private var logger: Logger? = null
    private val sdkScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    
    /**
     * Get SDK initialization status
     */
    @JvmStatic
    val isInitialized: Boolean
        get() = config != null
    
    /**
     * True while the API 34+ detector binder is registered. Diagnostic only.
     */
    internal val isModernDetectorActive: Boolean
        get() = modernDetectorBinder != null
    
    /**
     * True when the legacy (API <34) MediaStore detector is running. Diagnostic
     * only.
     */
    internal val isLegacyDetectorActive: Boolean
        get() = legacyDetector != null
    
    /**
     * Get API client instance (for internal use)
     */
    internal fun getApiClient(): ApiClient {
        return apiClient ?: throw IllegalStateException("SDK not initialized")
    }
    
    /**
     * Get logger instance (for internal use)
     */
    internal fun getLogger(): Logger {
        return logger ?: throw IllegalStateException("SDK not initialized")
    }
    
    /**
     * Get coroutine scope (for internal use)
     */
    internal fun getScope(): CoroutineScope {
        return sdkScope
    }
    
    /**
     * Initialize the FenriLor SDK
     * 
     * @param config SDK configuration
     */
    @JvmStatic
    fun start(config: FenriLorConfig) {
        // Calling start again is allowed: the previous detectors, logger and client are torn down
        // first, so only one detector path is ever registered.
        if (this.config != null) {
            internalSdkLog("SDK already initialized, re-initializing...")
            shutdown()
        }
        
        // Config is set before detection starts because startScreenshotDetection and
        // internalSdkLog both read it; with it still null, detection would return early and debug
        // logging would stay silent.
        this.config = config
        this.apiClient = ApiClient(config)
        this.logger = Logger()
        
        internalSdkLog("SDK initialized successfully")
        internalSdkLog("API URL: $API_BASE_URL")
        internalSdkLog("Screenshot detection: ${if (config.screenshotDetection) "enabled" else "disabled"}")
        
        if (config.screenshotDetection) {
            startScreenshotDetection()
        }
    }
    
    /**
     * Start screenshot detection: on Android 14+ (API 34) through
     * `ModernScreenshotDetector`, bound per resumed activity via
     * `ModernDetectorActivityBinder`; below that through the MediaStore-based
     * `LegacyScreenshotDetector`. A detected screenshot opens the bug report
     * screen with the screenshot auto-attached.
     */
    private fun startScreenshotDetection() {
        val currentConfig = config ?: return
        
        // The callback captures this config's context, so a later restart with a different config
        // does not redirect screenshots from the old one; the old binder is unregistered on
        // shutdown.
        val onScreenshotDetected: (android.net.Uri) -> Unit = { screenshotUri ->
            internalSdkLog("Screenshot detected: $screenshotUri")
            launchBugReportActivity(currentConfig.context, screenshotUri, true)
        }
        
        // Strict API-gated branch: either the modern path (>= 34) or the
        // legacy path (< 34) — never both.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // The lifecycle callbacks need an Application; if the context's applicationContext
                // is not one, modern detection is skipped and only an error is logged.
                val app = currentConfig.context.applicationContext as? Application
                if (app != null) {
                    val binder = ModernDetectorActivityBinder(onScreenshotDetected)
                    app.registerActivityLifecycleCallbacks(binder)
                    // The binder is stored only after registration succeeds, so
                    // stopScreenshotDetection never unregisters a binder that was never
                    // registered.
                    modernDetectorBinder = binder
                    internalSdkLog("Screenshot detection started (modern, Android 14+)")
                } else {
                    internalSdkLog("Application context unavailable; cannot start modern screenshot detection", isError = true)
                }
            } else {
                val detector = LegacyScreenshotDetector(
                    context = currentConfig.context,
                    onScreenshotDetected = { uri -> onScreenshotDetected(uri) },
                )
                detector.start()
                // Assigned after start() so a detector whose start throws is not kept or later
                // stopped.
                legacyDetector = detector
                internalSdkLog("Screenshot detection started (legacy, Android < 14)")
            }
        } catch (e: Exception) {
            internalSdkLog("Failed to start screenshot detection: ${e.message}", isError = true)
        }
    }
    
    /**
     * Stop screenshot detection (whichever API-gated path is active): the
     * modern path unregisters its per-activity binding from the Application,
     * the legacy path stops its detector.
     */
    private fun stopScreenshotDetection() {
        // The binder is unregistered first so no resume callback can start a new detector after
        // stopCurrent has stopped the active one.
        modernDetectorBinder?.let { binder ->
            val app = config?.context?.applicationContext as? Application
            app?.unregisterActivityLifecycleCallbacks(binder)
            binder.stopCurrent()
        }
        modernDetectorBinder = null
        
        legacyDetector?.stop()
        legacyDetector = null
        
        internalSdkLog("Screenshot detection stopped")
    }
    
    /**
     * Manually open the bug report screen
     * 
     * @param context Context to start the activity from
     * @param screenshotUri Optional screenshot URI to pre-attach
     */
    @JvmStatic
    @JvmOverloads
    fun openBugReportScreen(context: Context, screenshotUri: android.net.Uri? = null) {
        launchBugReportActivity(context, screenshotUri, autoAttach = false)
    }
    
    /**
     * Launch the bug report activity, optionally with a pre-captured screenshot
     * to auto-attach (from system screenshot detection).
     */
    private fun launchBugReportActivity(
        context: Context,
        screenshotUri: android.net.Uri?,
        autoAttach: Boolean,
    ) {
        // Screenshots detected or manual opens after shutdown are dropped here instead of
        // launching the report screen.
        if (!isInitialized) {
            internalSdkLog("Cannot open bug report screen: SDK not initialized", isError = true)
            return
        }
        
        try {
            val intent = Intent(context, BugReportActivity::class.java).apply {
                screenshotUri?.let { putExtra("screenshot_uri", it.toString()) }
                if (autoAttach) putExtra("auto_attach", true)
                // NEW_TASK lets this start from a non-Activity context such as the application
                // context used by the detection callback.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            internalSdkLog("Opened bug report screen (autoAttach=$autoAttach)")
        } catch (e: Exception) {
            internalSdkLog("Failed to open bug report screen: ${e.message}", isError = true)
        }
    }
    
    /**
     * Shutdown the SDK and clean up resources
     */
    @JvmStatic
    fun shutdown() {
        internalSdkLog("Shutting down SDK...")
        // Detection stops before config is cleared, because stopping needs config's context to
        // unregister the binder.
        stopScreenshotDetection()
        logger?.clear()
        logger = null
        apiClient = null
        config = null
    }
    
    /**
     * Add a log entry manually
     */
    @JvmStatic
    fun log(level: LogLevel, message: String) {
        // Before start or after shutdown the logger is null and the entry is silently dropped.
        logger?.log(level, message)
    }
    
    /**
     * Check if screenshot detection permission is granted
     * 
     * @param context Android context
     * @return true if the required permission is granted (or not needed), false otherwise
     */
    @JvmStatic
    fun hasScreenshotPermission(context: Context): Boolean {
        return PermissionUtils.hasPermission(context)
    }
    
    /**
     * Get the permission required for screenshot detection
     * 
     * @return Permission string, or null if no permission needed
     */
    @JvmStatic
    fun getRequiredPermission(): String? {
        return PermissionUtils.getRequiredPermission()
    }
    
    /**
     * Check if we should request permission or show explanation
     * 
     * @param context Android context (typically an Activity)
     * @return true if permission is needed and should be requested
     */
    @JvmStatic
    fun shouldRequestPermission(context: Context): Boolean {
        return PermissionUtils.shouldRequestPermission(context)
    }
    
    /**
     * Request screenshot detection permission
     * 
     * The request is made through PermissionRequestActivity.
     * The callback will be called with the permission result.
     * 
     * @param activity The ComponentActivity to use for the permission request
     * @param callback Callback with permission result (true if granted, false if denied)
     */
    @JvmStatic
    fun requestScreenshotPermission(
        activity: ComponentActivity,
        callback: (Boolean) -> Unit
    ) {
        val permission = getRequiredPermission()
        
        // A null permission means none is required for detection, so the callback succeeds without
        // any prompt.
        if (permission == null) {
            // No permission needed
            callback(true)
            return
        }
        
        if (hasScreenshotPermission(activity)) {
            // Permission already granted
            callback(true)
            return
        }
        
        // Request through PermissionRequestActivity
        PermissionRequestActivity.setPendingCallback(callback)
        val intent = Intent(activity, PermissionRequestActivity::class.java).apply {
            putExtra("extra_permission", permission)
        }
        activity.startActivity(intent)
    }
    
    /**
     * Internal logging for SDK diagnostics (only in debug mode)
     */
    internal fun internalSdkLog(message: String, isError: Boolean = false) {
        // Logs only when the current config has debug on; before start or after shutdown nothing
        // is logged.
        if (config?.debug == true) {
            if (isError) android.util.Log.e(TAG, message) else android.util.Log.d(TAG, message)
        }
    }

    /**
     * API 34+ detector binding tied to the foreground Activity: a new
     * `ModernScreenshotDetector` is started for each resumed activity and
     * stopped when it pauses.
     */
    class ModernDetectorActivityBinder(
        private val onScreenshotDetected: (android.net.Uri) -> Unit,
    ) : Application.ActivityLifecycleCallbacks {
        private var current: ModernScreenshotDetector? = null
        
        override fun onActivityResumed(activity: android.app.Activity) {
            // Stopping first keeps at most one detector alive even if a resume arrives without a
            // matching pause.
            stopCurrent()
            val detector = ModernScreenshotDetector(activity, onScreenshotDetected)
            detector.start()
            current = detector
        }
        
        /**
         * Pausing stops detection, so screenshots are only watched while some activity of the app
         * is in the foreground.
         */
        override fun onActivityPaused(activity: android.app.Activity) {
            stopCurrent()
        }
        
        override fun onActivityCreated(activity: android.app.Activity, savedInstanceState: android.os.Bundle?) {}
        override fun onActivityStarted(activity: android.app.Activity) {}
        override fun onActivityStopped(activity: android.app.Activity) {}
        override fun onActivitySaveInstanceState(activity: android.app.Activity, outState: android.os.Bundle) {}
        override fun onActivityDestroyed(activity: android.app.Activity) {}
        
        fun stopCurrent() {
            current?.stop()
            current = null
        }
    }
}
