package app.fenrilor.android

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * Thread-safe logger with circular buffer behavior limited to 1MB.
 *
 * When the buffer exceeds 1MB, the oldest log entries are automatically removed.
 * All logging operations are guarded by a read-write lock.
 */
internal class Logger {
    companion object {
        private const val MAX_SIZE_BYTES = 1_048_576 // 1MB
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    }

    private val lock = ReentrantReadWriteLock()
    private val logEntries = mutableListOf<LogEntry>()
    private var totalSizeBytes: Long = 0

    /**
     * Log entry with timestamp, level, and message
     */
    private data class LogEntry(
        val timestamp: Long,
        val level: LogLevel,
        val message: String
    ) {
        /**
         * Format the entry as a string: "yyyy-MM-dd HH:mm:ss.SSS [LEVEL] message"
         */
        fun format(): String {
            // The shared SimpleDateFormat is not thread-safe and several readers can hold the read
            // lock in getLogsAsString at once, so each use locks the format itself.
            val date = synchronized(dateFormat) { dateFormat.format(Date(timestamp)) }
            return "$date [${level.name}] $message"
        }

        /**
         * Calculate approximate size in bytes including newline
         */
        fun sizeInBytes(): Long {
            // Format the entry and convert to UTF-8 bytes
            val formatted = format()
            // Size is counted in UTF-8 bytes, not characters, so non-ASCII messages count for more
            // than their length. Example: "é" is 2 bytes.
            val bytes = formatted.toByteArray(Charsets.UTF_8)
            // Add 1 byte for newline character
            return bytes.size.toLong() + 1L
        }
    }

    /**
     * Log a message with the specified level
     *
     * @param level The log severity level
     * @param message The log message
     */
    fun log(level: LogLevel, message: String) {
        lock.write {
            val entry = LogEntry(
                timestamp = System.currentTimeMillis(),
                level = level,
                message = message
            )

            val entrySize = entry.sizeInBytes()

            // Add entry
            logEntries.add(entry)
            totalSizeBytes += entrySize

            // Remove oldest entries if we exceed the limit
            while (totalSizeBytes > MAX_SIZE_BYTES && logEntries.isNotEmpty()) {
                val removedEntry = logEntries.removeAt(0)
                // Size is recomputed from the same timestamp, level and message, so it equals the
                // amount that was added and the total stays exact.
                totalSizeBytes -= removedEntry.sizeInBytes()
            }
        }
    }

    /**
     * Get all logs as a single string, one entry per line
     *
     * @return All log entries formatted as "yyyy-MM-dd HH:mm:ss.SSS [LEVEL] message"
     *         or null if buffer is empty
     */
    fun getLogsAsString(): String? {
        return lock.read {
            if (logEntries.isEmpty()) {
                null
            } else {
                // The joined text has no trailing newline, so it is one byte per entry shorter
                // than totalSizeBytes.
                logEntries.joinToString("\n") { it.format() }
            }
        }
    }

    /**
     * Write logs to a temporary file in the app's cache directory
     *
     * The file name is fenrilor_logs_{timestamp}.txt where timestamp is the current
     * Unix timestamp in milliseconds.
     *
     * @param context Android context for accessing cache directory
     * @return File object pointing to the temp file, or null if no logs
     */
    fun writeLogsToFile(context: Context): File? {
        // Takes a snapshot under the read lock; entries logged after this are not in the file.
        // Writing the file happens outside the lock.
        val logsString = getLogsAsString() ?: return null

        val timestamp = System.currentTimeMillis()
        // The millisecond timestamp keeps file names apart between calls, but two calls in the
        // same millisecond write to the same file and the second overwrites the first.
        val tempFile = File(context.cacheDir, "fenrilor_logs_${timestamp}.txt")
        
        tempFile.writeText(logsString)

        return tempFile
    }

    /**
     * Clear all log entries from the buffer
     */
    fun clear() {
        lock.write {
            logEntries.clear()
            totalSizeBytes = 0
        }
    }

    /**
     * Get the current number of log entries
     *
     * @return Number of entries in the buffer
     */
    fun getEntryCount(): Int {
        return lock.read {
            logEntries.size
        }
    }

    /**
     * Get the current total size in bytes
     *
     * @return Approximate total size of all log entries
     */
    fun getCurrentSizeBytes(): Long {
        return lock.read {
            totalSizeBytes
        }
    }
}
