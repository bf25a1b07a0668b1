/*
 * Runs the library as an app would, under Robolectric, sending events to the server named by the
 * example.server system property. It initialises the SDK, registers an id listener, tracks an
 * event, a timed event and a user profile, then flushes.
 */
package example

import analytics.AnalyticsImpl
import android.Manifest
import android.os.Looper
import android.provider.Settings
import com.zalmevio.analytics.DT
import com.zalmevio.analytics.DTAnalyticsUtils
import com.zalmevio.analytics.OnCyreLioIdListener
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import runtime.TaskExecutor
import java.time.Duration

/**
 * An app that uses the library, run under Robolectric against the collector (stubs/collector.py):
 * mvn -q test -Dtest=ExampleRun -Dexample.server=http://127.0.0.1:8765/
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    /** The host's part: the SDK works on its own thread; here the app's main looper and clock move by hand. */
    private fun settle() {
        // Ten empty tasks, each awaited, let work queued on the SDK's executor run first,
        // including work that queues more, before the main looper is idled.
        repeat(10) { TaskExecutor.getInstance().submit {}.get() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        // Sets a fixed Android id before initSDK.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "example-android-id")

        val server = System.getProperty("example.server")
        DT.initSDK(app, "example-app", server, "gp", true)
        val analytics = AnalyticsImpl.getInstance()
        analytics.setCyreLioIdListener(object : OnCyreLioIdListener {
            // Prints the id once the SDK reports it.
            override fun onCyreLioIdCompleted(cyreLioId: String) = println("dt_id: $cyreLioId")
        })
        analytics.trackEventMap("level_up", false, mapOf("level" to 2, "hero" to "knight"))
        DTAnalyticsUtils.trackTimerStart("level_play")
        // Three seconds pass on the shadow clock between the timer's start and end.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        DTAnalyticsUtils.trackTimerEnd("level_play", JSONObject().put("level", 2))
        analytics.setUserProfile(JSONObject().put("nickname", "knight"))
        // Settling before the flush lets the queued tracking calls run first; settling after it
        // lets the flush's own work finish.
        settle()
        analytics.flush()
        settle()
    }
}
