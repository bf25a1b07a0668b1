/*
 * Reports foreground and background changes to CyreLioManager. startSession reports the first
 * foreground. init registers activity callbacks that count started activities. They report the
 * background when the count drops to zero, and the return when it rises from zero after that.
 * Switching between activities overlaps one start with the other's stop, so it causes no report.
 */
package runtime

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import cyrelio.core.CyreLioManager

/** Reports the app's sessions: foreground at start, then background and back from the activities. */
class SessionManager private constructor() {
    fun startSession() {
        CyreLioManager.getInstanceLazy().reportSessionState(true, false)
    }

    fun init(context: Context) {
        // Without an Application context no callbacks are registered, and only startSession
        // reports.
        val application = context.applicationContext as? Application ?: return
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            private var startedActivities = 0
            // Stays false until the first background, so the first activity start after launch
            // does not repeat what startSession reported.
            private var inBackground = false

            override fun onActivityStarted(activity: Activity) {
                // For example: A starts (0 to 1, no report), A stops (1 to 0, background
                // reported), then A starts again (0 to 1, return reported as true, true).
                if (startedActivities++ == 0 && inBackground) {
                    inBackground = false
                    CyreLioManager.getInstanceLazy().reportSessionState(true, true)
                }
            }

            override fun onActivityStopped(activity: Activity) {
                if (--startedActivities == 0) {
                    inBackground = true
                    CyreLioManager.getInstanceLazy().reportSessionState(false, false)
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    companion object {
        private val instance = SessionManager()

        fun getInstance(): SessionManager? = instance
    }
}
