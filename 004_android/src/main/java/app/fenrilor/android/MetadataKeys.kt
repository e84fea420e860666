/*
 * Defines compile-time string constants that name device, app, screen, memory, locale and SDK
 * metadata entries; as const values they are inlined where used, so code that refers to them
 * shares one spelling.
 */
package app.fenrilor.android

object MetadataKeys {
    const val DEVICE = "Device"
    const val MANUFACTURER = "Manufacturer"
    const val MODEL = "Model"
    const val OS_VERSION = "OS Version"
    const val ANDROID_API_LEVEL = "Android API Level"
    const val APP_VERSION = "App Version"
    const val APP_VERSION_CODE = "App Version Code"
    const val PACKAGE_NAME = "Package Name"
    /**
     * Each dimension key carries its unit in the text, so the dp and pixel entries stay distinct
     * keys.
     */
    const val SCREEN_WIDTH_DP = "Screen Width (dp)"
    const val SCREEN_HEIGHT_DP = "Screen Height (dp)"
    const val SCREEN_WIDTH_PIXELS = "Screen Width (pixels)"
    const val SCREEN_HEIGHT_PIXELS = "Screen Height (pixels)"
    const val SCREEN_DENSITY = "Screen Density"
    const val TOTAL_MEMORY = "Total Memory"
    const val AVAILABLE_MEMORY = "Available Memory"
    const val LOCALE = "Locale"
    const val FENRILOR_SDK = "FenriLor SDK"
    const val CUSTOM_DATA = "Custom Data"
}
