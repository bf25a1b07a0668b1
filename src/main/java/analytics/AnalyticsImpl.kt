/*
 * Exposes the analytics API through one process-wide instance that forwards calls to
 * CyreLioManager, EventManager, EventTracker and DataTowerStore. Most public methods return early
 * when the inherited config reports opt-out. They then either act on the caller's thread, or
 * capture SystemClock.elapsedRealtime() and queue work on TaskExecutor, where companion helpers
 * check the event name and log exceptions instead of throwing. The timer methods and
 * trackEventWithProperties keep per-name timer state in EventManager. init creates the instance,
 * attaches the Context on the caller's thread, then runs initInternal and session start on
 * TaskExecutor.
 */
package analytics

import android.content.Context
import android.os.SystemClock
import com.zalmevio.analytics.OnCyreLioIdListener
import com.zalmevio.analytics.utils.LogUtils
import com.zalmevio.quality.QualityAction
import com.zalmevio.quality.QualityErrorReporter
import com.zalmevio.quality.QualityRecorder
import app.tracking.EventUtils
import config.ConfigBuilder
import cyrelio.core.CyreLioManager
import cyrelio.core.EventManager
import cyrelio.core.EventTime
import cyrelio.core.EventTracker
import storage.DataTowerStore
import kotlinx.coroutines.runBlocking
import runtime.CoroutineLauncher
import runtime.SessionManager
import runtime.TaskExecutor
import org.json.JSONException
import org.json.JSONObject

class AnalyticsImpl : AnalyticsApi() {
    companion object {
        /**
         * Volatile so that a thread seeing a non-null value in the unlocked first check also sees
         * a fully constructed object; the double-checked locking in getInstance and init depends
         * on this.
         */
        @Volatile
        private var instance: AnalyticsImpl? = null

        /**
         * Runs on a TaskExecutor thread when flush queues it; an exception from flushAll is logged
         * and dropped, so the task ends normally.
         */
        private fun flushSync() {
            try {
                EventManager.getInstance().flushAll()
            } catch (e: Exception) {
                LogUtils.e(e)
            }
        }

        private fun dispatchEvent(event: String?) {
            try {
                // An invalid name is dropped silently, without a log entry, before EventManager is
                // touched; the same check guards each helper below.
                if (!EventUtils.isValidEventName(event)) return
                EventManager.getInstance().dispatch(event)
            } catch (e: Exception) {
                LogUtils.e(e)
            }
        }

        /**
         * timeNow was captured by the caller before queuing, so the timer start reflects the API
         * call rather than when the executor reached the task.
         */
        private fun startTimer(event: String?, timeNow: Long) {
            try {
                if (!EventUtils.isValidEventName(event)) return
                //start dispatch record event
                EventManager.getInstance().startTimer(event, EventTime(timeNow))
            } catch (e: Exception) {
                LogUtils.e(e)
            }
        }

        //dispatch timeEvent
        private fun resumeTimer(event: String?, timeNow: Long) {
            // Clears the paused flag for this name's timer at timeNow; timeEvent is the method
            // that schedules this.
            try {
                if (!EventUtils.isValidEventName(event)) return
                EventManager.getInstance().setTimerPaused(event, timeNow, false)
            } catch (e: Exception) {
                LogUtils.e(e)
            }
        }

        /**
         * Sets the paused flag at the given time; trackEvent schedules this, so trackEvent pauses
         * the named timer and emits no event itself.
         */
        private fun pauseTimer(event: String?, elapsedRealtime: Long) {
            try {
                if (!EventUtils.isValidEventName(event)) return
                EventManager.getInstance().setTimerPaused(event, elapsedRealtime, true)
            } catch (e: Exception) {
                LogUtils.e(e)
            }
        }

        private fun endTimerAndTrack(
            event: String?,
            elapsedRealtime: Long,
            analytics: AnalyticsImpl,
            properties: JSONObject
        ) {
            try {
                // endTimer runs before tracking; if it throws, the catch skips tracking.
                // trackEventInternal then reads its own elapsedRealtime on the executor thread
                // instead of using the captured elapsedRealtime.
                if (!EventUtils.isValidEventName(event)) return
                //start dispatch timed event
                EventManager.getInstance().endTimer(event, elapsedRealtime)
                //encode properties & dispatch
                analytics.trackEventInternal(event, false, properties)
            } catch (e: Exception) {
                LogUtils.e(e)
            }
        }


        private fun setInstance(instance: AnalyticsImpl?) {
            // Only called inside the synchronized(this) blocks below, always with a new instance.
            this.instance = instance
        }

        fun getInstance(): AnalyticsApi {
            //if opt out , return empty
            if (ConfigBuilder.getInstance().optOut) {
                // When opted out, a new EmptyAnalytics is returned on every call and the singleton
                // is never created.
                return EmptyAnalytics()
            }

            // The outer check skips the lock once the instance exists; the inner check stops two
            // threads that both saw null from each building an instance.
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        setInstance(AnalyticsImpl())
                    }
                }
            }
            // The assertion holds because the field is only ever set to a new instance, never back
            // to null.
            return instance!!
        }

        /**
         * Unlike getInstance, init has no opt-out check and creates the instance even when
         * ConfigBuilder reports opt-out.
         */
        fun init(context: Context?, config: ConfigBuilder?) {
            //if context == null or configOptions == null . throw IllegalStateException
            if (context == null || config == null) {
                throw IllegalStateException("Context and configOptions can not be null")
            }
            QualityRecorder.record(QualityAction.SDKINITBEGIN, System.currentTimeMillis())
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        setInstance(AnalyticsImpl())
                    }
                }
            }
            //attach Context
            instance?.attachContext(context)
            // async
            CoroutineLauncher.launch(TaskExecutor.getInstance()) {
                // initInternal, session start and the SDKINITEND record run in this order on
                // TaskExecutor; init returns without waiting for them.
                instance?.initInternal(context)
                // start session
                SessionManager.getInstance()?.startSession()
                QualityRecorder.record(QualityAction.SDKINITEND, System.currentTimeMillis())
            }
        }
    }

    /**
     * Neither this method nor setDistinctId checks opt-out, so the id can still be read and set
     * while opted out.
     */
    override fun getDistinctId(): String {
        return CyreLioManager.getInstanceLazy().getAcid()
    }

    /**
     * flush events current cached
     * opt out will make this API invalid
     */
    override fun flush() {
        // `config?.optOut == true` is false when config is null, so a missing config counts as not
        // opted out; the same guard opens most methods below.
        if (config?.optOut == true) return
        TaskExecutor.getInstance().execute {
            flushSync()
        }
    }

    /**
     * set the user's distinct id
     */
    override fun setDistinctId(distinctId: String?) {
        // A null id is ignored and the stored id is left as it was.
        if (null != distinctId) {
            CyreLioManager.getInstanceLazy().setAcid(distinctId)
        }
    }

    override fun trackEvent(eventName: String) {
        if (config?.optOut == true) return
        // The time is taken before queuing so executor delay does not shift the pause time.
        val nowTime = SystemClock.elapsedRealtime()
        TaskExecutor.getInstance().execute {
            pauseTimer(eventName, nowTime)
        }
    }


    /**
     * Record an event such as "SignUp" or "AddToCart".
     * opt out will make this API invalid
     *
     * @param eventName the event name, subject to reserved event name limitations.
     */
    override fun trackSimpleEvent(eventName: String) {
        if (config?.optOut == true) return
        TaskExecutor.getInstance().execute {
            dispatchEvent(eventName)
        }
    }


    override fun setSuperProperties(properties: String?) {
        if (config?.optOut == true) return
        // The string is passed to one of CyreLioManager's id setters on the caller's thread; no
        // event property is changed. unsetSuperProperty, sendUserCommand and removeSuperProperty
        // follow the same pattern, each with a different setter.
        CyreLioManager.getInstanceLazy().setAppsFlyerId(properties)
    }

    override fun timeEvent(eventName: String) {
        if (config?.optOut == true) return
        val timeNow = SystemClock.elapsedRealtime()
        TaskExecutor.getInstance().execute {
            resumeTimer(eventName, timeNow)
        }
    }

    override fun unsetSuperProperty(superProperty: String?) {
        if (config?.optOut == true) return
        CyreLioManager.getInstanceLazy().setFirebaseIid(superProperty)
    }

    override fun setCyreLioIdListener(onCyreLioIDListener: OnCyreLioIdListener) {
        if (config?.optOut == true) return
        CyreLioManager.getInstanceLazy().addIdListener(onCyreLioIDListener)
    }

    override fun sendUserCommand(userCommandId: String?) {
        if (config?.optOut == true) return
        CyreLioManager.getInstanceLazy().setKochavaId(userCommandId)
    }

    override fun deleteUser() {
        if (config?.optOut == true) return
        // An empty JSONObject is sent, so the #user_delete event carries no properties.
        this.recordEvent("#user_delete", JSONObject())
    }

    override fun removeSuperProperty(property: String?) {
        if (config?.optOut == true) return
        CyreLioManager.getInstanceLazy().setAdjustId(property)
    }

    override fun trackEventMap(
        eventName: String?,
        isEventTiming: Boolean,
        properties: Map<String, Any?>?
    ) {
        if (config?.optOut == true) return
        try {
            // The caller's map is copied before conversion, and null becomes an empty map, which
            // gives an event with no properties.
            val finalProperties = properties?.toMutableMap() ?: mutableMapOf()
            //start set properties & dispatch
            this.trackEventInternal(eventName, isEventTiming, JSONObject(finalProperties))
        } catch (e: Exception) {
            // Any exception from building the JSON or from tracking is reported with the event
            // name and stack trace, and is not rethrown.
            QualityErrorReporter.getInstance().reportError(
                2001,
                "event name: $eventName, properties map to json error${e.stackTraceToString()}"
            )
        }
    }

    override fun recordEvent(eventName: String, properties: JSONObject?) {
        if (config?.optOut == true) return
        // Unlike the timer methods, this runs on the caller's thread; properties may reach
        // EventTracker as null.
        val nowTime = SystemClock.elapsedRealtime()
        //track event with time dispatch
        EventTracker.getInstance().trackWithTime(eventName, nowTime, properties)
    }

    override fun setUserProfile(property: JSONObject?) {
        if (config?.optOut == true) return
        // The user-profile methods differ only in the reserved event name they pass; each checks
        // opt-out, and recordEvent checks it again.
        this.recordEvent("#user_set", property)
    }

    override fun appendUserProfile(property: JSONObject?) {
        if (config?.optOut == true) return
        this.recordEvent("#user_append", property)
    }

    override fun uniqAppendUserProfile(property: JSONObject?) {
        if (config?.optOut == true) return
        this.recordEvent("#user_uniq_append", property)
    }

    override fun addUserProfile(property: JSONObject?) {
        if (config?.optOut == true) return
        this.recordEvent("#user_add", property)
    }


    /**
     * @param event 事件名称
     * @param isEventTiming 是否为计时事件
     * @param properties 事件属性
     */
    override fun trackEventInternal(
        event: String?,
        isEventTiming: Boolean,
        properties: JSONObject?
    ) {
        if (config?.optOut == true) return
        val now = SystemClock.elapsedRealtime()
        //start set properties & dispatch
        if (isEventTiming) {
            // true selects the synchronous tracker call; endTimerAndTrack always passes false, so
            // it takes trackEvent.
            EventTracker.getInstance().trackEventSync(event, now, properties)
        } else {
            EventTracker.getInstance().trackEvent(event, now, properties)
        }
    }

    /**
     *
     * 逻辑使用了方法 endTimerAndTrack 做了必要的校验。然后再调用 trackEventInternal 方法
     * opt out will make this API invalid
     *
     * @param eventName 事件名称
     * @param properties 事件属性
     */
    override fun trackEventWithProperties(eventName: String, properties: JSONObject) {
        if (config?.optOut == true) return
        val nowTime = SystemClock.elapsedRealtime()
        TaskExecutor.getInstance().execute {
            // this is passed so the companion helper can call trackEventInternal on this instance.
            endTimerAndTrack(eventName, nowTime, this, properties)
        }
    }




    override fun trackTimedEvent(eventName: String) {
        if (config?.optOut == true) return
        val nowTime = SystemClock.elapsedRealtime()
        TaskExecutor.getInstance().execute {
            // Starts the timer for this name; trackEvent later pauses it, timeEvent resumes it,
            // and trackEventWithProperties ends it and tracks.
            startTimer(eventName, nowTime)
        }
    }

    /**
     * set the user's properties once
     *
     * @param property
     * opt out will make this API invalid
     */
    override fun setUserProfileOnce(property: JSONObject?) {
        if (config?.optOut == true) return
        this.recordEvent("#user_set_once", property)
    }

    /**
     * delete the property of this user
     *
     * @param properties
     * opt out will make this API invalid
     */
    override fun unsetUserProfile(vararg properties: String) {
        if (config?.optOut == true) return

        val userProperties = JSONObject()
        for (k in properties) {
            try {
                // Each key gets the value 0, and duplicate keys collapse:
                // unsetUserProfile("a","b","a") builds {"a":0,"b":0}. A JSONException for one key
                // is printed and the loop continues.
                userProperties.put(k, 0)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // With no keys, no #user_unset event is recorded.
        if(userProperties.length() > 0){
            this.recordEvent("#user_unset", userProperties)
        }
    }

    /**
     * runBlocking holds the calling thread until the consent deferred completes. The result is
     * null when there is no DataTowerStore or no consent stored.
     */
    override fun isTrackingEnabled(): Boolean? = runBlocking {
        // A missing store returns null at once without awaiting anything.
        val consentManager = DataTowerStore.getInstance() ?: return@runBlocking null
        consentManager.consent().deferred.await()
    }

    override fun setTrackingEnabled(enabled: Boolean?) {
        // A null value leaves both the stored consent and config unchanged; this method has no
        // opt-out check.
        enabled ?: return
        val consentManager = DataTowerStore.getInstance()
        consentManager?.setConsent(enabled)
        // If DataTowerStore has no instance, no consent is stored, but config.trackingEnabled is
        // still set when config is non-null.
        config?.trackingEnabled = enabled
    }
}
