/*
 * Turns an event name and its properties into the JSON record that EventManager queues. App events
 * must pass the name and property checks and are dropped with a log if they fail. SDK events skip
 * those checks and report the outcome through a callback. Both paths meet in queue(), which stamps
 * the time and layers system, channel, user, common and given properties. It then attaches any
 * ended timer's duration and enqueues the result.
 */
package cyrelio.core

import android.os.SystemClock
import app.tracking.EventUtils
import com.zalmevio.analytics.utils.LogUtils
import config.ConfigBuilder
import org.json.JSONObject
import runtime.TaskExecutor

/** Builds events and queues them in EventManager. */
class EventTracker private constructor() {
    /** The app's own event, checked and queued on the executor. */
    fun trackEvent(event: String?, elapsedRealtime: Long, properties: JSONObject?) {
        // Runs on the single TaskExecutor thread, so events are built in the order the calls were
        // made.
        TaskExecutor.getInstance().execute { trackEventSync(event, elapsedRealtime, properties) }
    }

    /** The app's own event, checked and queued on the calling thread. */
    fun trackEventSync(event: String?, elapsedRealtime: Long, properties: JSONObject?) {
        // Null names, invalid names and invalid properties are dropped here, before the tracking
        // setting is consulted.
        if (event == null || !EventUtils.isValidEventName(event) || !EventUtils.isValidProperties(properties)) {
            LogUtils.e("event dropped:", event)
            return
        }
        // A non-null reason means queue() refused the event, for example because tracking is
        // disabled.
        queue(event, elapsedRealtime, properties)?.let { LogUtils.e("event not queued:", event, it) }
    }

    /** The SDK's own event; the callback gets 0 once it is queued, else a code and the reason. */
    fun trackWithTime(
        eventName: String,
        elapsedRealtime: Long,
        properties: JSONObject?,
        callback: ((Int, String) -> Unit)? = null
    ) {
        TaskExecutor.getInstance().execute {
            val reason = try {
                // An exception while building becomes the reason string, so the callback is still
                // invoked.
                queue(eventName, elapsedRealtime, properties)
            } catch (e: Exception) {
                e.toString()
            }
            // The callback runs on the executor thread: 0 with an empty reason on success, or 1
            // for any refusal.
            callback?.invoke(if (reason == null) 0 else 1, reason ?: "")
        }
    }

    /** Answers null once the event is queued, else why it is not. */
    private fun queue(eventName: String, elapsedRealtime: Long, properties: JSONObject?): String? {
        val config = ConfigBuilder.getInstance()
        if (!config.trackingEnabled) return "tracking is disabled"
        val manager = CyreLioManager.getInstanceLazy()
        // #event_time maps the given elapsedRealtime onto wall time. With wall time 1,000,000,
        // elapsed time now 5200 and a given 5000, it is 999,800.
        val event = JSONObject()
            .put("#event_name", eventName)
            .put("#event_time", System.currentTimeMillis() - (SystemClock.elapsedRealtime() - elapsedRealtime))
        // System properties sit at the top level beside the name and time, not inside properties.
        manager.getSystemProperties().forEach { (key, value) -> event.put(key, value) }
        if (config.channel.isNotEmpty()) event.put("#channel", config.channel)
        val eventProperties = JSONObject()
        // Events named #user_... carry only their given properties, without user or common ones.
        if (!eventName.startsWith("#user_")) {
            manager.getUserProperties().forEach { (key, value) -> eventProperties.put(key, value) }
            putAll(eventProperties, config.commonProperties)
        }
        // Given properties are put last, so they override user and common keys of the same name.
        putAll(eventProperties, properties)
        // Only an ended timer of the same name is taken and removed; a running timer stays.
        EventManager.getInstance().takeEndedDuration(eventName)?.let { eventProperties.put("#event_duration", it) }
        EventManager.getInstance().enqueue(event.put("properties", eventProperties))
        return null
    }

    private fun putAll(target: JSONObject, source: JSONObject?) {
        // Copies every key, overwriting any key the target already holds.
        source?.keys()?.forEach { target.put(it, source.get(it)) }
    }

    companion object {
        private val instance = EventTracker()

        fun getInstance(): EventTracker = instance
    }
}
