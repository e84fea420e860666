/*
 * Builds an ordered map of device, app, screen, memory, locale and SDK details for a bug report,
 * and turns such a map into plain text. collect calls one private helper per value. Most helpers
 * catch every exception and return a fallback such as 0 or "Unknown", so one failed lookup does
 * not stop the others. The object keeps no state, so its methods can be called in any order.
 */
package app.fenrilor.android

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.hardware.display.DisplayManager
import android.os.Build
import android.util.DisplayMetrics
import android.view.Display
import android.view.WindowManager

/**
 * Collects device and app metadata for bug reports
 */
object MetadataCollector {
    
    /**
     * Collect all metadata
     * 
     * @param context Application context
     * @param customData Optional custom data to include
     * @return Map of metadata
     */
    fun collect(context: Context, customData: Map<String, String>? = null): Map<String, Any> {
        // Dp comes from the resource display metrics but px from the display's real metrics, so px
        // divided by density need not equal the dp values reported here.
        val (widthDp, heightDp) = getScreenDimensionsDp(context)
        val (widthPx, heightPx) = getScreenDimensionsPx(context)
        
        // A linked map keeps insertion order, so format prints the keys in exactly this order;
        // values mix String, Int and Long, hence the Any value type.
        return linkedMapOf<String, Any>(
            // Device Information
            "Device" to formatDeviceName(Build.MANUFACTURER, Build.MODEL),
            "Manufacturer" to Build.MANUFACTURER,
            "Model" to Build.MODEL,
            "OS Version" to "Android ${Build.VERSION.RELEASE}",
            "Android API Level" to Build.VERSION.SDK_INT,
            
            // App Information
            "App Version" to getAppVersion(context),
            "App Version Code" to getAppVersionCode(context),
            "Package Name" to context.packageName,
            
            // Screen Information
            "Screen Width (dp)" to widthDp,
            "Screen Height (dp)" to heightDp,
            "Screen Width (pixels)" to widthPx,
            "Screen Height (pixels)" to heightPx,
            "Screen Density" to getScreenDensity(context),
            
            // Resources
            "Total Memory" to formatBytes(getTotalMemory(context)),
            "Available Memory" to formatBytes(getAvailableMemory(context)),
            
            // Locale
            "Locale" to getLocale(),
            
            // SDK Information
            "FenriLor SDK" to SDK_VERSION
        ).apply {
            // Add custom data if provided
            customData?.let {
                // Custom data is stored as a nested map under one key, so format prints it through
                // the map's toString, for example "Custom Data: {user=42}".
                put("Custom Data", it)
            }
        }
    }
    
    /**
     * Get screen dimensions in dp
     */
    private fun getScreenDimensionsDp(context: Context): Pair<Int, Int> {
        return try {
            val displayMetrics = context.resources.displayMetrics
            // A zero density falls back to 1 so it cannot divide by zero; for example 1080 px at
            // density 2.625 gives 411 dp.
            val density = displayMetrics.density.takeIf { it > 0f } ?: 1f
            // toInt truncates toward zero, so 1080 / 2.625 = 411.43 becomes 411.
            val widthDp = (displayMetrics.widthPixels / density).toInt()
            val heightDp = (displayMetrics.heightPixels / density).toInt()
            widthDp to heightDp
        } catch (e: Exception) {
            // Any failure reports both dimensions as 0 rather than throwing to collect.
            0 to 0
        }
    }
    
    /**
     * Get screen dimensions in pixels
     */
    private fun getScreenDimensionsPx(context: Context): Pair<Int, Int> {
        return try {
            // This manager is only read on the pre-R branch, but the cast runs on every version; a
            // failed cast is caught below and yields 0 to 0.
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val displayMetrics = DisplayMetrics()
            
            // Use DisplayManager's default display (Android 11+) or WindowManager.getDefaultDisplay
            // (older); context.display would throw for the application context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
                // If getDisplay returns null, the metrics keep their initial zero fields and the
                // result is 0 to 0.
                @Suppress("DEPRECATION")
                displayManager.getDisplay(Display.DEFAULT_DISPLAY)?.getRealMetrics(displayMetrics)
            } else {
                @Suppress("DEPRECATION")
                windowManager.defaultDisplay.getRealMetrics(displayMetrics)
            }
            displayMetrics.widthPixels to displayMetrics.heightPixels
        } catch (e: Exception) {
            0 to 0
        }
    }
    
    /**
     * Get app version name
     */
    private fun getAppVersion(context: Context): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // A missing versionName gives "Unknown"; only NameNotFoundException is caught, so
            // other errors propagate out of collect.
            packageInfo.versionName ?: "Unknown"
        } catch (e: PackageManager.NameNotFoundException) {
            "Unknown"
        }
    }
    
    /**
     * Get app version code
     */
    private fun getAppVersionCode(context: Context): Long {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode, from API 28, also carries the major version in its upper 32 bits;
            // older releases only expose the int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            0L
        }
    }
    
    /**
     * Get screen density description
     */
    private fun getScreenDensity(context: Context): String {
        return try {
            val displayMetrics = context.resources.displayMetrics
            val densityDpi = displayMetrics.densityDpi
            val density = displayMetrics.density
            
            // The bounds are inclusive and checked in ascending order, so the first match wins:
            // 420 dpi gives "xxhdpi (2.625x, 420dpi)", 640 gives xxxhdpi and 641 gives xxxhdpi+.
            val densityBucket = when {
                densityDpi <= 120 -> "ldpi"
                densityDpi <= 160 -> "mdpi"
                densityDpi <= 240 -> "hdpi"
                densityDpi <= 320 -> "xhdpi"
                densityDpi <= 480 -> "xxhdpi"
                densityDpi <= 640 -> "xxxhdpi"
                else -> "xxxhdpi+"
            }
            
            "$densityBucket (${density}x, ${densityDpi}dpi)"
        } catch (e: Exception) {
            "Unknown"
        }
    }
    
    /**
     * Get total memory
     */
    private fun getTotalMemory(context: Context): Long {
        return try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memInfo = ActivityManager.MemoryInfo()
            // getMemoryInfo fills the passed object in place; totalMem is a byte count that
            // collect passes to formatBytes.
            activityManager.getMemoryInfo(memInfo)
            memInfo.totalMem
        } catch (e: Exception) {
            0L
        }
    }
    
    /**
     * Get available memory
     */
    private fun getAvailableMemory(context: Context): Long {
        return try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memInfo = ActivityManager.MemoryInfo()
            // This is a separate query from getTotalMemory, so total and available memory come
            // from two different snapshots.
            activityManager.getMemoryInfo(memInfo)
            memInfo.availMem
        } catch (e: Exception) {
            0L
        }
    }
    
    /**
     * Get locale
     */
    private fun getLocale(): String {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // System resources give the device's first preferred locale rather than any
                // app-level override, printed in forms like "en_US".
                Resources.getSystem().configuration.locales[0].toString()
            } else {
                @Suppress("DEPRECATION")
                Resources.getSystem().configuration.locale.toString()
            }
        } catch (e: Exception) {
            "Unknown"
        }
    }
    
    /**
     * Format metadata as string, skipping null values
     */
    fun format(metadata: Map<String, Any?>): String {
        // Each non-null entry becomes one "key: value" line; an empty map, or one holding only
        // nulls, yields an empty string.
        return buildString {
            metadata.forEach { (key, value) ->
                if (value != null) {
                    appendLine("$key: $value")
                }
            }
        }
    }
}
