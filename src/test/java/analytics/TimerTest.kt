/*
 * Tests the timer helpers of DTAnalyticsUtils against the events that the local server received,
 * moving Robolectric's clock by hand between calls; each test begins with a reset and a fresh app
 * start.
 */
package analytics

import com.zalmevio.analytics.DTAnalyticsUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import support.Harness
import support.Harness.flushed
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TimerTest {
    @Before
    fun setUp() {
        Harness.reset()
        Harness.startApp()
    }

    private fun after(millis: Long) = ShadowSystemClock.advanceBy(Duration.ofMillis(millis))

    @Test
    fun aPausedSpanDoesNotCount() {
        DTAnalyticsUtils.trackTimerStart("level_play")
        after(1000)
        DTAnalyticsUtils.trackTimerPause("level_play")
        after(4000)
        DTAnalyticsUtils.trackTimerResume("level_play")
        after(1000)
        DTAnalyticsUtils.trackTimerEnd("level_play", JSONObject().put("level", 9))
        val properties = flushed("level_play").single().getJSONObject("properties")
        // Only the running spans count: 1000 ms before the pause plus 1000 ms after the resume,
        // with the 4000 ms paused span left out.
        assertEquals(2000, properties.getLong("#event_duration"))
        assertEquals(9, properties.getInt("level"))
    }

    @Test
    fun anEndWithNoStartSendsNoDuration() {
        // A pause and an end with no start still send the event with its properties, just without
        // #event_duration; this end passes a Map rather than a JSONObject.
        DTAnalyticsUtils.trackTimerPause("level_play")
        DTAnalyticsUtils.trackTimerEnd("level_play", mapOf<String, Any>("level" to 9))
        val properties = flushed("level_play").single().getJSONObject("properties")
        assertEquals(9, properties.getInt("level"))
        assertFalse(properties.has("#event_duration"))
    }
}
