/*
 * Tests EventUtils' checks on event names and property objects, and which #latest_ properties it
 * builds when some keys are disabled.
 */
package app.tracking

import config.ConfigBuilder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EventUtilsTest {
    @Test
    fun eventNamesStartWithALetterAndHoldAtMostFiftyCharacters() {
        // A # is allowed after the first character, and 50 characters is the longest name
        // accepted. The loop rejects 51 characters, a leading #, $ or digit, a space, null and the
        // empty name.
        assertTrue(EventUtils.isValidEventName("level_up#2"))
        assertTrue(EventUtils.isValidEventName("a".repeat(50)))
        for (name in listOf(null, "", "#level_up", "\$level_up", "1level", "level up", "a".repeat(51))) {
            assertFalse(name, EventUtils.isValidEventName(name))
        }
    }

    @Test
    fun propertiesNeedValidKeysBoundedNumbersAndKnownValueTypes() {
        assertTrue(EventUtils.isValidProperties(null))
        val valid = JSONObject().put("name", "Ann").put("score", 9999999999999.5).put("paid", true)
            .put("tags", JSONArray()).put("extra", JSONObject())
        assertTrue(EventUtils.isValidProperties(valid))
        // 9999999999999.5 passes but 1e13 and -1e13 do not; JSONObject.NULL and an arbitrary
        // object are rejected, while nested arrays and objects pass.
        val invalid = listOf(
            "" to 1, "#score" to 1, "\$score" to 1, "bad-key" to 1, "score" to 1e13, "score" to -1e13,
            "missing" to JSONObject.NULL, "when" to Any()
        )
        for ((key, value) in invalid) {
            assertFalse("$key=$value", EventUtils.isValidProperties(JSONObject().put(key, value)))
        }
    }

    @Test
    fun latestPropertiesLeaveOutTheDisabledKeysButNotTheDebugFlag() {
        ConfigBuilder.getInstance().isDebug = false
        val latest = EventUtils.buildLatestProperties(
            RuntimeEnvironment.getApplication(), listOf("#latest_app_version_code", "#latest_debug")
        )
        // Disabling #latest_debug does not drop it: with isDebug off it is still sent as false,
        // while the disabled version code is left out.
        assertEquals(setOf("#latest_debug", "#latest_app_version_name"), latest.keys)
        assertEquals(false, latest["#latest_debug"])
    }
}
