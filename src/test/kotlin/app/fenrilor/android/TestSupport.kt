package app.fenrilor.android

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

internal val app: Application get() = ApplicationProvider.getApplicationContext()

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
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMs ms")
        Thread.sleep(10)
    }
}
