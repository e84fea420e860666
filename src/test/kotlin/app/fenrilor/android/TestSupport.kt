/*
 * Shared helpers for the Robolectric tests: the application context, a config with test defaults,
 * a loop that pumps the main looper until a condition holds, and a fake MediaStore image provider.
 * FakeMediaStore.install registers the fake under MediaStore's authority, so the SDK's media
 * queries and change notifications reach its in-memory rows.
 */
package app.fenrilor.android

import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Read fresh on every access.
 */
internal val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * Defaults: a key that passes validation, no screenshot detection and no permission prompt at
 * start.
 */
internal fun config(
    apiKey: String = "fb_test_key_123",
    screenshotDetection: Boolean = false,
    requestPermissionsOnStart: Boolean = false,
): FenriLorConfig = FenriLorConfig.Builder(app)
    .apiKey(apiKey)
    .screenshotDetection(screenshotDetection)
    .requestPermissionsOnStart(requestPermissionsOnStart)
    .build()

/** Runs the main looper (where the SDK's coroutines resume), its clock too, until [condition] holds. */
internal fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // The deadline is wall-clock time, although each pass also advances the looper's own clock.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Idles before checking, so the condition sees any work posted within the next 20 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMs ms")
        // Gives background threads, such as network calls, time to run between passes.
        Thread.sleep(10)
    }
}

/** MediaStore images for tests: rows of (id, display name, path, DATE_ADDED seconds), served as "media". */
internal class FakeMediaStore : ContentProvider() {
    /**
     * Each row matches the cursor's columns in order: id, display name, path, date added.
     */
    private val rows = mutableListOf<Array<Any>>()

    fun add(id: Long, name: String, path: String, dateAddedSeconds: Long): Uri {
        rows += arrayOf(id, name, path, dateAddedSeconds)
        // Builds a content URI under the external images collection with the id as its last
        // segment, which query() reads back.
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        // A numeric last segment selects one row; the collection URI ends in a non-numeric segment
        // and so selects all rows.
        val id = uri.lastPathSegment?.toLongOrNull()
        // Only the first selection argument is used, as a minimum DATE_ADDED; the selection text,
        // projection and sortOrder are ignored. Example: rows dated 100 and 105 with the argument
        // "103" return only the row dated 105.
        val since = selectionArgs?.firstOrNull()?.toLong()
        val cursor = MatrixCursor(arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED))
        rows.filter { (id == null || it[0] == id) && (since == null || (it[3] as Long) >= since) }
            .sortedByDescending { it[3] as Long }
            .forEach { cursor.addRow(it) }
        return cursor
    }

    /**
     * Writes and type lookups do nothing; tests add rows only through add().
     */
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        fun install(): FakeMediaStore = Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
    }
}
