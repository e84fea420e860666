/*
 * Holds the string keys shared by collect, format and any reader of the collected map. Keys
 * without a formatter appear verbatim in format's trailing key: value lines.
 */
package app.fenrilor.android

object MetadataKeys {
    const val DEVICE = "device"
    const val MANUFACTURER = "manufacturer"
    const val MODEL = "model"
    const val OS_VERSION = "osVersion"
    const val ANDROID_SDK_VERSION = "androidSdkVersion"
    const val APP_VERSION = "appVersion"
    const val APP_VERSION_CODE = "appVersionCode"
    const val PACKAGE_NAME = "packageName"
    const val SCREEN_RESOLUTION = "screenResolution"
    const val SCREEN_DENSITY = "screenDensity"
    const val SCREEN_WIDTH = "screenWidth"
    const val SCREEN_HEIGHT = "screenHeight"
    const val TOTAL_MEMORY = "totalMemory"
    const val AVAILABLE_MEMORY = "availableMemory"
    const val LOCALE = "locale"
    const val FENRILOR_VERSION = "fenrilorVersion"
    const val CUSTOM_DATA = "customData"
}
