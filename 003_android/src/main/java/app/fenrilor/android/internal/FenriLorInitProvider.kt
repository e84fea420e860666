package app.fenrilor.android.internal

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

/**
 * Declared in the SDK's manifest, so Android creates it before the host's first activity: it
 * registers [ForegroundActivityTracker]. It serves no data.
 */
internal class FenriLorInitProvider : ContentProvider() {
    /**
     * Providers are created before Application.onCreate, so the tracker is registered before any
     * activity resumes.
     */
    override fun onCreate(): Boolean {
        (context?.applicationContext as? Application)?.let(ForegroundActivityTracker::register)
        // Returns true even when the context is not an Application; the cast then just skips
        // registration.
        return true
    }

    /**
     * These stubs serve no data; the provider exists only for its startup hook.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
