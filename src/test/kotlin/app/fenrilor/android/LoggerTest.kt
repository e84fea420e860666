/*
 * Checks that the logger drops its oldest entries to stay within 1,048,576 bytes.
 */
package app.fenrilor.android

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LoggerTest {
    @Test
    fun theOldestEntriesAreDroppedPastOneMegabyte() {
        val logger = Logger()
        val filler = "x".repeat(1000)
        // Each message is "entry-N " plus 1000 characters, so 1100 of them exceed 1,100,000
        // characters.
        repeat(1100) { logger.log(LogLevel.INFO, "entry-$it $filler") }

        assertTrue(logger.getCurrentSizeBytes() <= 1_048_576)
        val text = logger.getLogsAsString()!!
        assertFalse(text.contains("entry-0 "))
        assertTrue(text.contains("[INFO] entry-1099 "))
        assertTrue(logger.getEntryCount() < 1100)
    }
}
