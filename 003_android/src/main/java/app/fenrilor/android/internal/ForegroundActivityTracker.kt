package app.fenrilor.android.internal

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Knows the activity now resumed. Registered by [FenriLorInitProvider] when the host process
 * starts, so it also knows an activity that resumed before `FenriLorSDK.start()`.
 */
internal object ForegroundActivityTracker : Application.ActivityLifecycleCallbacks {
    /**
     * A weak reference, so the tracker never keeps a finished activity alive.
     */
    private var resumed: WeakReference<Activity>? = null

    /** The resumed activity, or null when none is. */
    val current: Activity?
        get() = resumed?.get()

    fun register(application: Application) {
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityResumed(activity: Activity) {
        resumed = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        // The identity check keeps a late pause of an older activity from clearing a newer one
        // that has already resumed.
        if (current === activity) resumed = null
    }

    override fun onActivityDestroyed(activity: Activity) {
        // A destroyed activity is also dropped, in case it was never paused while stored.
        if (current === activity) resumed = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
