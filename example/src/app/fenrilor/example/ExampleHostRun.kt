/*
 * Runs the example host under Robolectric against the local API stand-in (never the real
 * address) and prints what happens. Not part of the normal test run (the name does not end in
 * "Test"); run it with:
 *   mvn -B -ntp test -Dtest=ExampleHostRun -Dsurefire.failIfNoSpecifiedTests=false
 */
package app.fenrilor.example

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.fenrilor.android.BugReportActivity
import app.fenrilor.android.FenriLorSDK
import app.fenrilor.stubs.FenriLorApiStub
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class ExampleHostRun {
    /**
     * An empty rule, because the test launches the activity itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    companion object {
        // showBranding = true, so the branding line appears only if the config response was used.
        private val stub = FenriLorApiStub(showBranding = true)

        /** Runs before Robolectric creates [ExampleApp], so the SDK's client takes the stand-in's URL. */
        @BeforeClass
        @JvmStatic
        fun startStandIn() {
            // stub.start() returns the base URL the SDK reads from this property.
            System.setProperty("fenrilor.apiUrl", stub.start())
        }

        @AfterClass
        @JvmStatic
        fun stopStandIn() {
            FenriLorSDK.shutdown()
            stub.close()
            // Cleared last so a later test class does not reuse this server's URL.
            System.clearProperty("fenrilor.apiUrl")
        }
    }

    @Test
    fun runTheExampleHost() {
        val app = ApplicationProvider.getApplicationContext<ExampleApp>()
        // ExampleApp.onCreate has already run when the test body starts, so the SDK must be
        // started here.
        assertTrue("SDK not started by ExampleApp", FenriLorSDK.isInitialized())
        println("[example] SDK started: ${FenriLorSDK.isInitialized()}")

        // The branding flag is only true if the config call reached the stand-in.
        idleUntil { FenriLorSDK.getShowBranding() }
        println("[example] branding fetched from the stand-in: showBranding=${FenriLorSDK.getShowBranding()}")

        // setup() drives create, start and resume, so the view tree exists for findButton.
        val host = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        findButton(host.window.decorView, "Report a bug")!!.performClick()
        // Robolectric only records started activities, so the intent is taken from the shadow and
        // launched below.
        val intent = shadowOf(app).nextStartedActivity ?: error("the button started no activity")
        val opened = intent.component!!.className
        assertEquals(BugReportActivity::class.java.name, opened)
        println("[example] pressed \"Report a bug\"; report screen opened: $opened")

        // use() closes the scenario even when an assertion fails.
        ActivityScenario.launch<BugReportActivity>(intent).use {
            compose.waitForIdle()
            // The unmerged tree lists texts inside buttons and chips as separate entries.
            val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes()
                .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            println("[example] report screen texts:")
            texts.forEach { println("  $it") }
            assertTrue("title missing: $texts", "Report a bug" in texts)
            assertTrue("branding missing: $texts", "Powered by FenriLor" in texts)
        }
    }

    private fun findButton(view: View, text: String): Button? = when {
        view is Button && view.text == text -> view
        // Depth-first; the first matching button wins.
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findButton(view.getChildAt(it), text) }
        else -> null
    }

    /** Runs the paused main looper (where the SDK's coroutines resume) until [condition] holds. */
    private fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMs ms")
            // idleFor advances the paused main looper by 20 ms, and the sleep gives background
            // threads real time. Each round sleeps at least 10 ms, so the default timeout allows
            // at most about 1000 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }
}
