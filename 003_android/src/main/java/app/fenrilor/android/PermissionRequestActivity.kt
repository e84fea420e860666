package app.fenrilor.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

/**
 * No-UI activity that asks for the permission named by the "extra_permission" extra, hands the
 * result to [pendingCallback] once and finishes.
 */
class PermissionRequestActivity : ComponentActivity() {
    /**
     * Only one callback is held at a time.
     */
    companion object {
        /** Set by the SDK before starting this activity; cleared once the result is delivered. */
        @Volatile
        internal var pendingCallback: ((Boolean) -> Unit)? = null
    }

    private val launcher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        deliver(granted)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity keeps the request that is already under way.
        if (savedInstanceState != null) return
        val permission = intent.getStringExtra("extra_permission")
        if (permission == null) {
            // A missing extra counts as a refusal, so the caller still gets exactly one answer.
            deliver(false)
        } else {
            launcher.launch(permission)
        }
    }

    private fun deliver(granted: Boolean) {
        // The callback is read and cleared before it runs, so a result is never delivered twice. A
        // callback that starts a new request keeps its new callback.
        val callback = pendingCallback
        pendingCallback = null
        callback?.invoke(granted)
        finish()
    }
}
