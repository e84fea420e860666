/*
 * Gathers device, app, screen, memory and locale facts into a string-keyed map, and turns such a
 * map into readable text. collect fills the map by calling one private helper per value. The
 * helpers catch their lookup failures and return a fallback such as "Unknown" or 0, so one failed
 * lookup leaves the others intact. format accepts any map: known keys get fixed labels in a set
 * order, and every other entry follows as a key: value line.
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

object MetadataCollector {

    /**
     * Entries keep insertion order, and format reuses that order for the trailing lines.
     * customData is stored whole as one nested map under CUSTOM_DATA rather than merged into the
     * top level. When customData is null, the key is absent.
     */
    fun collect(
        context: Context,
        customData: Map<String, String>? = null
    ): Map<String, Any> {
        val (widthDp, heightDp) = getScreenDimensionsDp(context)
        val metadata = mutableMapOf<String, Any>(
            MetadataKeys.DEVICE to formatDeviceName(Build.MANUFACTURER, Build.MODEL),
            MetadataKeys.MANUFACTURER to Build.MANUFACTURER,
            MetadataKeys.MODEL to Build.MODEL,
            MetadataKeys.OS_VERSION to Build.VERSION.RELEASE,
            MetadataKeys.ANDROID_SDK_VERSION to Build.VERSION.SDK_INT,
            MetadataKeys.APP_VERSION to getAppVersion(context),
            MetadataKeys.APP_VERSION_CODE to getAppVersionCode(context),
            MetadataKeys.PACKAGE_NAME to context.packageName,
            MetadataKeys.SCREEN_RESOLUTION to getScreenResolution(context),
            MetadataKeys.SCREEN_DENSITY to getScreenDensity(context),
            MetadataKeys.SCREEN_WIDTH to widthDp,
            MetadataKeys.SCREEN_HEIGHT to heightDp,
            MetadataKeys.TOTAL_MEMORY to getTotalMemory(context),
            MetadataKeys.AVAILABLE_MEMORY to getAvailableMemory(context),
            MetadataKeys.LOCALE to getLocale(),
            MetadataKeys.FENRILOR_VERSION to SDK_VERSION
        )

        customData?.let {
            metadata[MetadataKeys.CUSTOM_DATA] = it
        }

        return metadata
    }

    /**
     * Any exception yields 0 to 0. toInt drops the fraction rather than rounding, so 411.9 dp
     * still gives 411.
     */
    private fun getScreenDimensionsDp(context: Context): Pair<Int, Int> {
        return try {
            val displayMetrics = context.resources.displayMetrics
            // A zero density falls back to 1 so it cannot divide by zero. Example: 1080 px at
            // density 2.625 gives 411 dp.
            val density = displayMetrics.density.takeIf { it > 0f } ?: 1f
            val widthDp = (displayMetrics.widthPixels / density).toInt()
            val heightDp = (displayMetrics.heightPixels / density).toInt()
            widthDp to heightDp
        } catch (e: Exception) {
            0 to 0
        }
    }

    private fun getAppVersion(context: Context): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // versionName is null when the manifest sets none, so that case and a missing package
            // both give "Unknown".
            packageInfo.versionName ?: "Unknown"
        } catch (e: PackageManager.NameNotFoundException) {
            "Unknown"
        }
    }

    private fun getAppVersionCode(context: Context): Long {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode exists from API 28 and also carries versionCodeMajor in its upper 32
            // bits. Older releases only have the int field, which is widened here. A missing
            // package gives 0.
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
     * Reads the real metrics of the whole display, so this size can exceed the resource metrics
     * used by getScreenDimensionsDp, which may leave out system decorations. Example output: "1080
     * x 2400". If a service is null, the cast throws and the result is "Unknown".
     */
    private fun getScreenResolution(context: Context): String {
        return try {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val displayMetrics = DisplayMetrics()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The default display through DisplayManager, since context.display throws for
                // the application context.
                (context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
                    .getDisplay(Display.DEFAULT_DISPLAY)
                    .getRealMetrics(displayMetrics)
            } else {
                @Suppress("DEPRECATION")
                windowManager.defaultDisplay.getRealMetrics(displayMetrics)
            }

            "${displayMetrics.widthPixels} x ${displayMetrics.heightPixels}"
        } catch (e: Exception) {
            "Unknown"
        }
    }

    private fun getScreenDensity(context: Context): String {
        return try {
            val displayMetrics = context.resources.displayMetrics
            val density = displayMetrics.densityDpi
            // The first threshold that densityDpi does not exceed wins, so values between buckets
            // round up. For example, 400 dpi is above DENSITY_XHIGH (320) and at most
            // DENSITY_XXHIGH (480), giving "xxhdpi (2.5x, 400dpi)".
            val densityBucket = when {
                density <= DisplayMetrics.DENSITY_LOW -> "ldpi"
                density <= DisplayMetrics.DENSITY_MEDIUM -> "mdpi"
                density <= DisplayMetrics.DENSITY_HIGH -> "hdpi"
                density <= DisplayMetrics.DENSITY_XHIGH -> "xhdpi"
                density <= DisplayMetrics.DENSITY_XXHIGH -> "xxhdpi"
                density <= DisplayMetrics.DENSITY_XXXHIGH -> "xxxhdpi"
                else -> "xxxhdpi+"
            }
            "$densityBucket (${displayMetrics.density}x, ${density}dpi)"
        } catch (e: Exception) {
            "Unknown"
        }
    }

    /**
     * getMemoryInfo fills the passed object in place, and 0 stands for a failed lookup.
     * getAvailableMemory takes its own snapshot, so the two values are read at slightly different
     * moments.
     */
    private fun getTotalMemory(context: Context): Long {
        return try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            memoryInfo.totalMem
        } catch (e: Exception) {
            0L
        }
    }

    private fun getAvailableMemory(context: Context): Long {
        return try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            memoryInfo.availMem
        } catch (e: Exception) {
            0L
        }
    }

    /**
     * Reads the system-wide configuration, not the context's, so a per-app locale override is not
     * reflected. From API 24 the first preferred locale is used, printed by Locale.toString, e.g.
     * "en_US".
     */
    private fun getLocale(): String {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Resources.getSystem().configuration.locales.get(0).toString()
            } else {
                @Suppress("DEPRECATION")
                Resources.getSystem().configuration.locale.toString()
            }
        } catch (e: Exception) {
            "Unknown"
        }
    }

    /**
     * Labelled lines follow the order of fieldFormatters, whatever the input order. SDK version,
     * version code and total memory map to null because they are folded into the OS, app version
     * and memory lines. SCREEN_WIDTH, SCREEN_HEIGHT, FENRILOR_VERSION and CUSTOM_DATA have no
     * formatter and fall through to generic lines.
     */
    fun format(metadata: Map<String, Any>): String {
        val formattedLines = mutableMapOf<String, String?>()

        val fieldFormatters = mapOf<String, (Map<String, Any>) -> String?>(
            MetadataKeys.DEVICE to { it[MetadataKeys.DEVICE]?.let { d -> "Device: $d" } },
            MetadataKeys.MANUFACTURER to { it[MetadataKeys.MANUFACTURER]?.let { m -> "Manufacturer: $m" } },
            MetadataKeys.MODEL to { it[MetadataKeys.MODEL]?.let { m -> "Model: $m" } },
            MetadataKeys.OS_VERSION to { formatOsVersion(it) },
            MetadataKeys.ANDROID_SDK_VERSION to { null },
            MetadataKeys.APP_VERSION to { formatAppVersion(it) },
            MetadataKeys.APP_VERSION_CODE to { null },
            MetadataKeys.PACKAGE_NAME to { it[MetadataKeys.PACKAGE_NAME]?.let { p -> "Package: $p" } },
            MetadataKeys.SCREEN_RESOLUTION to { it[MetadataKeys.SCREEN_RESOLUTION]?.let { r -> "Screen: $r" } },
            MetadataKeys.SCREEN_DENSITY to { it[MetadataKeys.SCREEN_DENSITY]?.let { d -> "Density: $d" } },
            MetadataKeys.AVAILABLE_MEMORY to { formatMemory(it) },
            MetadataKeys.TOTAL_MEMORY to { null },
            MetadataKeys.LOCALE to { it[MetadataKeys.LOCALE]?.let { l -> "Locale: $l" } }
        )

        // Every known key is recorded, even without a line, so it is not repeated below
        for ((key, formatter) in fieldFormatters) {
            formattedLines[key] = formatter(metadata)
        }

        val builder = StringBuilder()
        for ((_, line) in formattedLines) {
            line?.let { builder.appendLine(it) }
        }

        // These lines print the value's toString, so a custom map appears as, e.g., customData:
        // {plan=pro}.
        for ((key, value) in metadata) {
            if (!formattedLines.containsKey(key)) {
                builder.appendLine("$key: $value")
            }
        }

        return builder.toString()
    }

    private fun formatOsVersion(metadata: Map<String, Any>): String? {
        // Without an OS version there is no line, even when the API level exists. The version code
        // is handled the same way below.
        val osVersion = metadata[MetadataKeys.OS_VERSION] ?: return null
        val sdkVersion = metadata[MetadataKeys.ANDROID_SDK_VERSION]
        return if (sdkVersion != null) {
            "OS Version: Android $osVersion (API $sdkVersion)"
        } else {
            "OS Version: Android $osVersion"
        }
    }

    private fun formatAppVersion(metadata: Map<String, Any>): String? {
        val appVersion = metadata[MetadataKeys.APP_VERSION] ?: return null
        val appVersionCode = metadata[MetadataKeys.APP_VERSION_CODE]
        return if (appVersionCode != null) {
            "App Version: $appVersion ($appVersionCode)"
        } else {
            "App Version: $appVersion"
        }
    }

    private fun formatMemory(metadata: Map<String, Any>): String? {
        // as? Long gives null for any non-Long value, such as an Int from a map built elsewhere.
        // In that case neither memory value is printed, because both keys are already recorded and
        // skip the generic lines.
        val availMem = metadata[MetadataKeys.AVAILABLE_MEMORY] as? Long ?: return null
        val totalMem = metadata[MetadataKeys.TOTAL_MEMORY] as? Long ?: return null
        return "Memory: ${formatBytes(availMem)} / ${formatBytes(totalMem)}"
    }

    /**
     * Divides by 1024 per step and stops at the first unit below 1024, with GB as the top unit.
     * Example: 3,221,225,472 bytes is 3,145,728 KB, then 3,072 MB, then "3.00 GB". String.format
     * uses the default locale, so the decimal mark may be a comma.
     */
    private fun formatBytes(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val kb = bytes / 1024.0
        if (kb < 1024) return String.format("%.2f KB", kb)
        val mb = kb / 1024.0
        if (mb < 1024) return String.format("%.2f MB", mb)
        val gb = mb / 1024.0
        return String.format("%.2f GB", gb)
    }
}
