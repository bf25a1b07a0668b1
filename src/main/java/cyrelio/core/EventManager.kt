/*
 * Owns the pending event queue and one timer per event name. EventTracker enqueues built events
 * and collects ended durations from here. flushAll takes a snapshot of the queue and posts it as
 * one JSON array to the configured server URL. It removes exactly those events, and only on a 2xx
 * answer, so any failure leaves them for the next flush. A timer is started, optionally paused and
 * resumed, then ended; its duration is taken when the next event of that name is queued.
 */
package cyrelio.core

import android.os.SystemClock
import com.zalmevio.analytics.utils.LogUtils
import config.ConfigBuilder
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/** Keeps the queued events until a flush delivers them, and one timer an event name. */
class EventManager private constructor() {
    /**
     * Every use is guarded by synchronized(queue); events stay in the order they were enqueued.
     */
    private val queue = ArrayList<JSONObject>()
    /**
     * ConcurrentHashMap rejects null keys, which is why every timer method returns early on a null
     * name. Starting a name again replaces its timer.
     */
    private val timers = ConcurrentHashMap<String, EventTime>()

    /** Records the event now, with no properties. */
    fun dispatch(event: String?) {
        // Uses the synchronous path, so the event is checked and queued on the calling thread.
        EventTracker.getInstance().trackEventSync(event, SystemClock.elapsedRealtime(), null)
    }

    /** Starts the event's timer, or starts it again. */
    fun startTimer(event: String?, eventTime: EventTime) {
        timers[event ?: return] = eventTime
    }

    /** Pauses the event's timer, or resumes it. */
    fun setTimerPaused(event: String?, time: Long, pause: Boolean) {
        val timer = timers[event ?: return] ?: return
        // On an unknown or null name this does nothing.
        if (pause) timer.pause(time) else timer.resume(time)
    }

    /** Ends the event's timer. */
    fun endTimer(event: String?, time: Long) {
        // An ended timer stays in the map until takeEndedDuration removes it as that event is
        // queued.
        timers[event ?: return]?.end(time)
    }

    /** Takes out the event's ended timer and answers how long it ran, or null. */
    internal fun takeEndedDuration(event: String): Long? =
        timers[event]?.takeIf { it.ended }?.let { timers.remove(event)?.duration }

    internal fun enqueue(event: JSONObject) {
        synchronized(queue) { queue.add(event) }
    }

    /** Posts the queued events as one JSON array; they leave the queue only on a 2xx answer. */
    fun flushAll() {
        // The snapshot is taken under the lock, and the network call then runs without it, so
        // enqueue is not blocked during the post.
        val events = synchronized(queue) { queue.toList() }
        if (events.isEmpty()) return
        try {
            val connection = URL(ConfigBuilder.getInstance().serverUrl).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // The body is the whole snapshot as one JSON array, in queue order.
            connection.outputStream.use { it.write(JSONArray(events).toString().toByteArray()) }
            val code = connection.responseCode
            connection.disconnect()
            if (code in 200..299) {
                // Removes only the first events.size entries, so events enqueued during the post
                // sit after them and stay queued. For example, 3 sent plus 1 added meanwhile
                // leaves 1.
                synchronized(queue) { queue.subList(0, events.size).clear() }
            } else {
                LogUtils.e("flush failed, the server answered", code)
            }
        } catch (e: Exception) {
            LogUtils.e("flush failed", e)
        }
    }

    companion object {
        private val instance = EventManager()

        fun getInstance(): EventManager = instance
    }
}
