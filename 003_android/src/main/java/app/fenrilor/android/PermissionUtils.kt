package app.fenrilor.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * The permission that reading screenshots from MediaStore needs on this API level.
 */
internal object PermissionUtils {
    /**
     * READ_MEDIA_IMAGES on Android 13+, READ_EXTERNAL_STORAGE before; null below Android 6, where
     * permissions are granted at install.
     */
    fun getRequiredPermission(): String? = when {
        // The newest level is checked first, because Android 13+ also satisfies the M check.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> Manifest.permission.READ_MEDIA_IMAGES
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> Manifest.permission.READ_EXTERNAL_STORAGE
        else -> null
    }

    /** True when no permission is needed or it is granted. */
    fun hasPermission(context: Context): Boolean {
        // Below Android 6 nothing is required, so this returns true without checking.
        val permission = getRequiredPermission() ?: return true
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /** True when a permission is needed and not granted. */
    fun shouldRequestPermission(context: Context): Boolean = !hasPermission(context)
}
