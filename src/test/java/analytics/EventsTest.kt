/*
 * Robolectric tests of what the tracking API records. Each test starts from a reset harness and a
 * started app, drives the API, then checks the event objects that flushed() returns. Each object
 * holds #event_name and top-level fields, with a nested properties object. The tests pin down
 * which names and keys are accepted and what each profile call sends. They also check how the
 * distinct id shows up as #acid, that a failed post keeps the queue, and that disabled tracking or
 * opting out records nothing.
 */
package analytics

import com.zalmevio.analytics.utils.LogUtils
import config.ConfigBuilder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import support.Harness
import support.Harness.flushed

@RunWith(RobolectricTestRunner::class)
class EventsTest {
    /**
     * A getter, so each use asks getInstance() again; the opt-out test relies on the answer
     * changing with ConfigBuilder.optOut.
     */
    private val api get() = AnalyticsImpl.getInstance()

    @Before
    fun setUp() {
        Harness.reset()
        Harness.startApp()
        // Flushing and clearing here discards what the start itself queued, so each test sees only
        // its own events.
        flushed()
        Harness.received.clear()
    }

    @Test
    fun customEventsCarryTheirOwnTheCommonAndTheDeviceProperties() {
        // Taken before tracking, so the derived #event_time can be bounded between this moment and
        // the time after the flush.
        val before = System.currentTimeMillis()
        api.trackEventMap("level_up", false, mapOf("score" to 7))
        api.trackEventInternal("purchase", true, JSONObject().put("price", 1.5))
        api.trackSimpleEvent("app_open")
        val events = flushed().associateBy { it.getString("#event_name") }
        assertEquals(setOf("level_up", "purchase", "app_open"), events.keys)
        val levelUp = events.getValue("level_up")
        // The app id, channel and level come from the harness start, not from the calls above.
        // Level is not among the event's own properties, so it arrives through the properties
        // EventTracker merges in.
        assertEquals("app-1", levelUp.getString("#app_id"))
        assertEquals("gp", levelUp.getString("#channel"))
        assertEquals(Harness.sha256("${Harness.ANDROID_ID}+"), levelUp.getString("#dt_id"))
        assertTrue(levelUp.getLong("#event_time") in before..System.currentTimeMillis())
        val properties = levelUp.getJSONObject("properties")
        assertEquals(7, properties.getInt("score"))
        assertEquals(3, properties.getInt("level"))
        // #os sits inside properties, since it is a user property, as InitTest finds in
        // getUserProperties().
        assertEquals("Android", properties.getString("#os"))
        assertEquals(1.5, events.getValue("purchase").getJSONObject("properties").getDouble("price"), 0.0)
    }

    @Test
    fun anInvalidEventNameOrPropertyIsDropped() {
        // Each of the first four calls has a name or property key that the checks reject (a
        // leading #, a space, a hyphen, a # key), so trackEventSync drops it and only app_open is
        // queued.
        api.trackEventMap("#level_up", false, mapOf("score" to 7))
        api.trackEventMap("level up", false, null)
        api.trackEventInternal("purchase", false, JSONObject().put("bad-key", 1))
        api.trackEventInternal("purchase", true, JSONObject().put("#price", 1))
        api.trackSimpleEvent("app_open")
        assertEquals(listOf("app_open"), flushed().map { it.getString("#event_name") })
    }

    @Test
    fun profileCallsSendTheirUserEventsWithTheGivenPropertiesAlone() {
        // Profile calls produce #user_ events, which skip user and common properties, so each
        // event's properties hold exactly what was passed.
        api.setUserProfile(JSONObject().put("name", "Ann"))
        api.setUserProfileOnce(JSONObject().put("first_seen", "2026-12-15"))
        api.appendUserProfile(JSONObject().put("tags", "a"))
        api.uniqAppendUserProfile(JSONObject().put("tags", "b"))
        api.addUserProfile(JSONObject().put("coins", 5))
        // The repeated "name" collapses into one key, because JSON object keys are unique.
        api.unsetUserProfile("name", "coins", "name")
        // Sends nothing: eight profile calls yield seven events, with a single #user_unset.
        api.unsetUserProfile()
        api.deleteUser()
        val events = flushed()
        assertEquals(
            listOf("#user_set", "#user_set_once", "#user_append", "#user_uniq_append", "#user_add", "#user_unset", "#user_delete"),
            events.map { it.getString("#event_name") }
        )
        assertEquals("""{"name":"Ann"}""", events[0].getJSONObject("properties").toString())
        assertEquals("""{"coins":5}""", events[4].getJSONObject("properties").toString())
        assertEquals(setOf("name", "coins"), events[5].getJSONObject("properties").keys().asSequence().toSet())
        // deleteUser sends its event with an empty properties object.
        assertEquals(0, events[6].getJSONObject("properties").length())
    }

    @Test
    fun theDistinctIdIsAnsweredAndStandsAsAcidOnLaterEvents() {
        api.setDistinctId("user-7")
        // The null call does not clear the id that was set before it.
        api.setDistinctId(null)
        Harness.drain()
        assertEquals("user-7", api.getDistinctId())
        api.trackSimpleEvent("app_open")
        // Later events carry the distinct id under #acid.
        assertEquals("user-7", flushed("app_open").single().getString("#acid"))
    }

    @Test
    fun thirdPartyIdsAreSetOnTheUser() {
        // Each call sets one third-party id on the user through a #user_set event. The empty
        // string sends nothing, so four ids arrive, and they are compared as a set so that their
        // order is not asserted.
        api.setSuperProperties("af-1")
        api.unsetSuperProperty("fb-1")
        api.sendUserCommand("kc-1")
        api.removeSuperProperty("adj-1")
        api.removeSuperProperty("")
        val ids = flushed("#user_set").map { it.getJSONObject("properties").toString() }
        assertEquals(
            setOf("""{"#latest_appsflyer_id":"af-1"}""", """{"#latest_firebase_iid":"fb-1"}""",
                """{"#latest_kochava_id":"kc-1"}""", """{"#latest_adjust_id":"adj-1"}"""),
            ids.toSet()
        )
    }

    @Test
    fun flushDeliversTheQueueAndEmptiesIt() {
        api.trackSimpleEvent("app_open")
        assertEquals(1, flushed("app_open").size)
        // A second flush after clearing the record returns nothing, which shows the first 2xx
        // flush emptied the queue.
        Harness.received.clear()
        assertEquals(emptyList<JSONObject>(), flushed())
    }

    @Test
    fun aFailedPostKeepsTheEventsForTheNextFlush() {
        // A 500 answer and then a flush to another URL both fail, and flushAll keeps app_open
        // queued through both. Restoring Harness.url and status 200 then delivers that single
        // event.
        Harness.status = 500
        api.trackSimpleEvent("app_open")
        assertEquals(emptyList<JSONObject>(), flushed())
        ConfigBuilder.getInstance().serverUrl("http://127.0.0.1:1/")
        flushed()
        ConfigBuilder.getInstance().serverUrl(Harness.url)
        Harness.status = 200
        assertEquals(1, flushed("app_open").size)
    }

    @Test
    fun withTrackingDisabledNothingIsRecorded() {
        // Null before any setTrackingEnabled call, then the last value set.
        assertEquals(null, api.isTrackingEnabled())
        api.setTrackingEnabled(false)
        assertEquals(false, api.isTrackingEnabled())
        // With tracking off, queue() refuses both the custom event and the profile event.
        api.trackSimpleEvent("app_open")
        api.setUserProfile(JSONObject().put("name", "Ann"))
        assertEquals(emptyList<JSONObject>(), flushed())
        api.setTrackingEnabled(true)
        assertEquals(true, api.isTrackingEnabled())
    }

    @Test
    fun optedOutTheApiIsANoOp() {
        // With optOut set, getInstance hands out an API that is not AnalyticsImpl and whose calls
        // record nothing; the empty flush afterwards confirms that nothing was queued.
        ConfigBuilder.getInstance().optOut = true
        assertFalse(AnalyticsImpl.getInstance() is AnalyticsImpl)
        AnalyticsImpl.getInstance().trackSimpleEvent("app_open")
        AnalyticsImpl.getInstance().setUserProfile(JSONObject().put("name", "Ann"))
        ConfigBuilder.getInstance().optOut = false
        assertEquals(emptyList<JSONObject>(), flushed())
    }
}
