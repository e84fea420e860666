/*
 * The example host: a minimal app that integrates the FenriLor SDK through its public API only.
 * The Application starts the SDK; the Activity offers a "Report a bug" button that opens the
 * SDK's report screen. It has no resources of its own, so its one screen is built in code.
 */
package app.fenrilor.example

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.fenrilor.android.FenriLorConfig
import app.fenrilor.android.FenriLorSDK
import app.fenrilor.android.LogLevel

/**
 * Starts the SDK once, when the app process starts, and gives it some context for reports.
 */
class ExampleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        val config = FenriLorConfig.Builder(this)
            .apiKey("fb_example_key_0001")
            .debug(true)
            .build()
        // Started in Application.onCreate so the SDK is ready before any activity. Otherwise
        // BugReportActivity finishes at once.
        FenriLorSDK.start(config)
        // Read again at each send, so these values travel with every report.
        FenriLorSDK.setCustomData(mapOf("userId" to "example-user-42", "plan" to "free"))
        FenriLorSDK.log(LogLevel.INFO, "Example app started")
    }
}

/**
 * The host's only screen: a line of text and a button that opens the SDK's report screen.
 */
class ExampleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the theme applies to the window the activity builds.
        setTheme(android.R.style.Theme_Material_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }
        layout.addView(TextView(this).apply { text = "FenriLor example host" })
        layout.addView(Button(this).apply {
            text = "Report a bug"
            // Opens BugReportActivity, which the host run checks by class name.
            setOnClickListener { FenriLorSDK.openBugReportScreen(this@ExampleActivity) }
        })
        setContentView(layout)
    }
}
