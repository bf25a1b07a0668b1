/*
 * Robolectric tests that run the SDK through an app start, an activity's stop and restart, and
 * connectivity callbacks, then check the events that the local server received. Harness.reset
 * clears the shared SDK state before each test, and Harness.startApp initialises the SDK.
 * Harness.flushed waits for queued work, flushes, and filters the received events by name.
 * Received events build up until the next reset, so later lookups in the same test still see the
 * earlier events.
 */
package analytics

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import support.Harness
import support.Harness.flushed
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @Before
    fun setUp() = Harness.reset()

    /**
     * Reads the event's properties object; org.json throws if an event has none.
     */
    private fun JSONObject.properties() = getJSONObject("properties")

    @Test
    fun sessionsStartEndAndResumeFromTheBackground() {
        AdvertisingIdClient.testInfo = AdvertisingIdClient.Info("gaid-1", false)
        Harness.startApp()
        val first = flushed("#session_start").single().properties()
        assertEquals(true, first.getBoolean("#is_first_time"))
        assertEquals(false, first.getBoolean("#resume_from_background"))

        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // The clock moves 5000 ms while the activity is in the foreground, so the session end must
        // report a duration of at least 5000.
        ShadowSystemClock.advanceBy(Duration.ofMillis(5000))
        activity.pause().stop()
        Harness.drain()
        assertTrue(flushed("#session_end").single().properties().getLong("#session_duration") >= 5000)

        activity.start()
        Harness.drain()
        // The first #session_start is still in the received list, so last() picks the one sent on
        // the return from the background.
        val again = flushed("#session_start").last().properties()
        assertEquals(false, again.getBoolean("#is_first_time"))
        assertEquals(true, again.getBoolean("#resume_from_background"))
        assertNotEquals(first.getString("#session_id"), again.getString("#session_id"))
    }

    @Test
    fun theNetworkTypeFollowsTheConnectivityCallback() {
        val app = Harness.startApp()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // single() also checks that startup registered exactly one network callback.
        val callback = shadowOf(connectivity).networkCallbacks.single()
        val network = connectivity.activeNetwork!!

        callback.onLost(network)
        AnalyticsImpl.getInstance().trackSimpleEvent("offline")
        assertEquals("NONE", flushed("offline").single().properties().getString("#network_type"))

        // After onLost the event reports NONE; once wifi capabilities are set on the network,
        // onAvailable must switch it to WIFI.
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(network, wifi)
        callback.onAvailable(network)
        AnalyticsImpl.getInstance().trackSimpleEvent("online")
        assertEquals("WIFI", flushed("online").single().properties().getString("#network_type"))
    }
}
