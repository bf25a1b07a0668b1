/*
 * Holds the SDK's shared property maps and device identity in one lazily created instance, and
 * turns id, session and network changes into tracked events. initSdk loads the preset key list
 * first and then fills the property maps, so later setters can check presetPropertyKeys before
 * they write. Id resolution runs on the TaskExecutor thread. A stored id is published at once,
 * then the advertising id or Android id is read. Callbacks queued by addIdListener are called on
 * the main thread and then dropped. Session start and end reports share sessionStartTime and the
 * #session_id user property, and the getters hand back copies of the maps.
 */
package cyrelio.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.zalmevio.analytics.OnCyreLioIdListener
import com.zalmevio.analytics.utils.LogUtils
import com.zalmevio.analytics.utils.NetworkUtil
import com.zalmevio.quality.QualityAction
import com.zalmevio.quality.QualityErrorReporter
import com.zalmevio.quality.QualityRecorder
import runtime.SessionManager
import runtime.TaskExecutor
import config.ConfigBuilder
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import storage.DataTowerStore
import utils.DeviceIdProvider
import app.tracking.EmulatorDetector
import app.tracking.EventUtils
import utils.IdEncoder
import utils.SessionIds
import utils.SystemUsage
import java.util.concurrent.ConcurrentLinkedQueue

internal class CyreLioManager private constructor() {
    /**
     * Keys read from the app's DTDisPresetProperties string array. A key listed here stops the
     * matching setter below from writing that property or from tracking it.
     */
    private val presetPropertyKeys = ArrayList<String>()
    /**
     * Callbacks added while the id was still empty; notifyIdListeners calls each of them and then
     * empties the queue.
     */
    private val idListeners = ConcurrentLinkedQueue<OnCyreLioIdListener>()

    private var store: DataTowerStore? = null
    private var systemProperties: MutableMap<String, Any> = mutableMapOf()
    private var userProperties: MutableMap<String, Any> = mutableMapOf()
    private var staticProperties: MutableMap<String, Any> = mutableMapOf()
    /**
     * Set from the advertising info in initDeviceIds. While it is true, setGaid records nothing
     * and the Android id is used instead.
     */
    private var adTrackingLimited: Boolean = false
    /**
     * elapsedRealtime of the last foreground report. A value of 0 means no session is open, so a
     * background report then carries no duration.
     */
    private var sessionStartTime: Long = 0

    companion object {
        /**
         * Created on first access under a lock, so every caller works on one set of property maps.
         */
        private val instance: CyreLioManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            CyreLioManager()
        }

        fun getInstanceLazy(): CyreLioManager = instance
    }

    /**
     * Only an empty string is dropped here; a null value passes the check. The time is taken
     * before queuing, so the event keeps the moment of the call.
     */
    fun setFirebaseIid(value: String?) {
        if (value?.isEmpty() == true) return
        val trackedAt = SystemClock.elapsedRealtime()
        TaskExecutor.getInstance().execute {
            val jsonObject = JSONObject().apply {
                put("#latest_firebase_iid", value)
            }
            EventTracker.getInstance().trackWithTime("#user_set", trackedAt, jsonObject)
        }
    }

    /**
     * Copies #sdk_type and #sdk_version_name from the user properties into jsonObject under
     * #active_ keys, and skips values that are absent or empty.
     */
    fun addSdkInfo(jsonObject: JSONObject, typeKey: String, versionKey: String) {
        userProperties.toMutableMap()["#sdk_type"]?.toString()?.let {
            if (it.isNotEmpty()) {
                jsonObject.put("#active_sdk_type", it)
            }
        }
        userProperties.toMutableMap()["#sdk_version_name"]?.toString()?.let {
            if (it.isNotEmpty()) {
                jsonObject.put("#active_sdk_version_name", it)
            }
        }
    }

    /**
     * Checks the id on the executor thread. If an id is already set, the callback runs on the main
     * thread right away; otherwise it waits in idListeners until postIdToListeners, which records
     * the end mark on that path.
     */
    fun addIdListener(callBack: OnCyreLioIdListener) {
        QualityRecorder.record(QualityAction.GETDTIDBEGIN, System.currentTimeMillis())
        TaskExecutor.getInstance().execute {
            if (getCyreLioId().isNotEmpty()) {
                Handler(Looper.getMainLooper()).post {
                    QualityRecorder.record(QualityAction.GETDTIDEND, System.currentTimeMillis())
                    callBack.onCyreLioIdCompleted(getCyreLioId())
                }
            } else {
                idListeners.add(callBack)
            }
        }
    }

    /**
     * Stores the id as #android_id unless that key is preset, and sends it as #active_android_id
     * in a #user_set_once event unless that key is preset. The two checks are independent, so
     * either step can run without the other.
     */
    fun setAndroidId(value: String) {
        if (value.isEmpty()) return
        val trackedAt = SystemClock.elapsedRealtime()
        if (!presetPropertyKeys.contains("#android_id")) {
            systemProperties["#android_id"] = value
        }
        if (!presetPropertyKeys.contains("#active_android_id")) {
            val jsonObject = JSONObject().apply {
                put("#active_android_id", value)
            }
            EventTracker.getInstance().trackWithTime("#user_set_once", trackedAt, jsonObject)
        }
    }

    /**
     * Follows the same pattern as setAndroidId for the advertising id, but records nothing while
     * ad tracking is limited. initDeviceIds sets adTrackingLimited before it calls this.
     */
    fun setGaid(value: String) {
        if (value.isEmpty() || adTrackingLimited) {
            return
        }
        val trackedAt = SystemClock.elapsedRealtime()
        if (!presetPropertyKeys.contains("#gaid")) {
            systemProperties["#gaid"] = value
        }
        if (!presetPropertyKeys.contains("#active_gaid")) {
            val jsonObject = JSONObject().apply {
                put("#active_gaid", value)
            }
            EventTracker.getInstance().trackWithTime("#user_set_once", trackedAt, jsonObject)
        }
    }

    /**
     * Unlike setFirebaseIid, this tracks the event on the calling thread instead of queuing it on
     * the executor.
     */
    fun setAdjustId(value: String?) {
        if (value?.isEmpty() == true) return
        val trackedAt = SystemClock.elapsedRealtime()
        val json = JSONObject().apply {
            put("#latest_adjust_id", value)
        }
        EventTracker.getInstance().trackWithTime("#user_set", trackedAt, json)
    }

    fun setAppsFlyerId(value: String?) {
        if (value?.isEmpty() == true) return
        val trackedAt = SystemClock.elapsedRealtime()
        val json = JSONObject().apply {
            put("#latest_appsflyer_id", value)
        }
        EventTracker.getInstance().trackWithTime("#user_set", trackedAt, json)
    }

    fun setKochavaId(value: String?) {
        if (value?.isEmpty() == true) return
        val trackedAt = SystemClock.elapsedRealtime()
        val json = JSONObject().apply {
            put("#latest_kochava_id", value)
        }
        EventTracker.getInstance().trackWithTime("#user_set", trackedAt, json)
    }

    /**
     * Publishes a stored id to waiting listeners first, then reads the device ids. The flag passed
     * on tells initDeviceIds whether a newly encoded id still has to be posted.
     */
    fun fetchCyreLioId(context: Context) {
        QualityRecorder.record(QualityAction.GETDTIDBEGIN, System.currentTimeMillis())
        TaskExecutor.getInstance().execute {
            // Blocks this executor thread until the stored id resolves; with no store the result
            // is null and counts as not cached.
            val dtId = runBlocking {
                store?.dtId()?.deferred?.await()
            }
            // Example: a stored id "abc" is set as #dt_id, written to the store again and posted
            // to listeners. An empty result posts nothing here.
            if (!dtId.isNullOrEmpty()) {
                scheduleCyreLioId(dtId)
                postIdToListeners(dtId)
            }
            initDeviceIds(
                context,
                !dtId.isNullOrEmpty()
            )
        }
    }

    /**
     * The store write and the #acid property are both set on the executor, so getAcid can still
     * return empty for a short time after this call.
     */
    fun setAcid(acid: String) {
        if (acid.isEmpty()) return
        TaskExecutor.getInstance().execute {
            DataTowerStore.getInstance()?.setAcid(acid)
            systemProperties["#acid"] = acid
        }
    }

    private fun removeUserProperty(key: String) {
        if (userProperties.containsKey(key)) {
            userProperties.remove(key)
        }
    }

    /**
     * Runs on the executor, using the time taken at the call. A foreground report marks the start,
     * makes a new #session_id and asks the store whether a session flag exists before it sends
     * #session_start. A background report sends #session_end and removes #session_id only when
     * tracking returns code 0.
     */
    fun reportSessionState(
        foreground: Boolean,
        resumeFromBackground: Boolean,
        eventArgs: String? = ""
    ) {
        val timeStamp = SystemClock.elapsedRealtime()
        TaskExecutor.getInstance().execute {
            if (!presetPropertyKeys.contains("#is_foreground")) {
                userProperties["#is_foreground"] = foreground
            }
            if (foreground) {
                sessionStartTime = timeStamp
                userProperties["#session_id"] = SessionIds.generate()
                // With no store, no #session_start is sent, although the start time and session id
                // are still set.
                store?.getSessionFlag()
                    ?.onResult { hasFlag ->
                        TaskExecutor.getInstance().execute {
                            sendSessionStart(hasFlag, timeStamp, resumeFromBackground, eventArgs)
                        }
                    }
            } else {
                val json = JSONObject()
                // Example: a start at 10000 ms and a background report running at 70000 ms give a
                // #session_duration of 60000. The end point is the clock when this block runs, not
                // timeStamp.
                if (sessionStartTime != 0L) {
                    json.put(
                        "#session_duration",
                        SystemClock.elapsedRealtime() - sessionStartTime
                    )
                    // Reset, so a repeated background report carries no duration.
                    sessionStartTime = 0
                }
                EventTracker.getInstance().trackWithTime("#session_end", timeStamp, json
                ) { code, _ ->
                    if (code == 0) {
                        removeUserProperty("#session_id")
                    }
                }
            }
        }
    }

    private fun sendSessionStart(
        hasFlag: Boolean,
        timeStamp: Long,
        resumeFromBackground: Boolean,
        eventArgs: String?
    ) {
        // A missing flag means no session start was recorded before. The flag is stored only after
        // tracking returns code 0, so a failed send leaves the next start marked as first-time as
        // well.
        val firstTime = !hasFlag
        val json = JSONObject().apply {
            put("#is_first_time", firstTime)
            put("#resume_from_background", resumeFromBackground)
            // An empty string or the text {} adds no #start_reason.
            if (eventArgs != "" && eventArgs != "{}") {
                put("#start_reason", eventArgs)
            }
        }
        EventTracker.getInstance()
            .trackWithTime("#session_start", timeStamp, json) { code, _ ->
                if (code == 0){
                    if (firstTime) {
                        DataTowerStore.getInstance()?.setSessionFlag(true)
                    }
                }
            }
    }

    // Initialization and setup methods

    suspend fun initSdk(context: Context, config: ConfigBuilder) {
        // Order matters here. store must be set before initUserProperties receives it, and the
        // preset keys must be loaded before the maps are filled and ids are set, because each of
        // those steps checks presetPropertyKeys. Any exception stops the remaining steps and is
        // only logged.
        try {
            store = DataTowerStore.getInstance(context)

            // Load preset property keys
            loadPresetPropertyKeys(context)

            initUserProperties(context)
            loadPresetProperties(context, config)

            // Fetch the CyreLio id
            fetchCyreLioId(context)

            // Prepare Looper for Android
            prepareLooper()

            // Register network change listener
            registerNetworkListener(context)
        } catch (e: Exception) {
            LogUtils.e(e)
        }
    }

    /**
     * Each of these getters returns a copy, so callers cannot change the shared maps through it.
     */
    fun getSystemProperties(): Map<String, Any> {
        return systemProperties.toMutableMap()
    }

    fun getUserProperties(): Map<String, Any> {
        return userProperties.toMutableMap()
    }

    fun getStaticProperties(): Map<String, Any> {
        return staticProperties.toMutableMap()
    }

    // Getter methods for various properties
    fun getCyreLioId(): String {
        // An absent, null or empty value all give the empty string, which addIdListener treats as
        // no id yet.
        return (systemProperties.toMutableMap()["#dt_id"] as String?)
            .takeIf { !it.isNullOrEmpty() } ?: ""
    }

    fun getAcid(): String {
        return (systemProperties.toMutableMap()["#acid"] as String?)
            .takeIf { !it.isNullOrEmpty() } ?: ""
    }

    fun getGaid(): String {
        return (systemProperties.toMutableMap()["#gaid"] as String?)
            .takeIf { !it.isNullOrEmpty() } ?: ""
    }

    fun getAndroidId(): String {
        return (systemProperties.toMutableMap()["#android_id"] as String?)
            .takeIf { !it.isNullOrEmpty() } ?: ""
    }

    fun getSdkType(): String {
        return (userProperties.toMutableMap()["#sdk_type"] as String?)
            .takeIf { !it.isNullOrEmpty() } ?: ""
    }

    fun getSdkVersionName(): String {
        return (userProperties.toMutableMap()["#sdk_version_name"] as String?)
            .takeIf { !it.isNullOrEmpty() } ?: ""
    }


    internal fun putSystemProperty(key: String, value: String) {
        systemProperties[key] = value
    }

    internal fun getPresetPropertyKeys(): List<String> {
        return presetPropertyKeys.toMutableList()
    }

    internal fun putUserProperty(key: String, value: Any) {
        userProperties[key] = value
    }

    /**
     * Sets #dt_id at once so getCyreLioId sees it, and queues the store write on the executor.
     * Empty ids are ignored.
     */
    internal fun scheduleCyreLioId(cyreLioId: String) {
        if (cyreLioId.isEmpty()) return
        systemProperties["#dt_id"] = cyreLioId
        TaskExecutor.getInstance().execute {
            store?.setCyreLioId(cyreLioId)
        }
    }

    internal fun prepareLooper() {
        // Prepare Looper for Android
        if (Looper.myLooper() == null) {
            // Looper.prepare throws if the thread already has a looper, so it is called only when
            // none exists.
            Looper.prepare()
        }

        SystemUsage.start()
    }

    /**
     * Uses the Android id directly and skips the advertising id lookup done in initDeviceIds. When
     * isCache is false, the encoded id is posted to listeners.
     */
    internal fun initAndRecord(context: Context, isCache: Boolean) {
        val androidId = DeviceIdProvider.getAndroidId(context)
        setAndroidId(androidId)

        if (!isCache) {
            postIdToListeners(encodeCyreLioId(androidId))
        }
    }

    private fun postIdToListeners(dtId: String) {
        // The end mark is recorded on the calling thread, before the listeners run on the main
        // thread.
        QualityRecorder.record(QualityAction.GETDTIDEND, System.currentTimeMillis())
        Handler(Looper.getMainLooper()).post {
            notifyIdListeners(dtId)
        }
    }

    private fun notifyIdListeners(dtId: String) {
        // Each waiting callback is called once, and the queue is emptied afterwards.
        idListeners.forEach {
            it.onCyreLioIdCompleted(dtId)
        }
        idListeners.clear()
    }

    private suspend fun initUserProperties(context: Context) {
        EventUtils.collectProperties(
            context,
            store,
            systemProperties,
            presetPropertyKeys
        )
    }

    private fun loadPresetPropertyKeys(context: Context) {
        synchronized(presetPropertyKeys) {
            // The keys load only once, and a list that is already filled is kept. When the array
            // is missing, getIdentifier returns 0 and getStringArray then throws. That error is
            // logged and leaves the list empty.
            if (presetPropertyKeys.isEmpty()) {
                try {
                    val resId = context.resources.getIdentifier(
                        "DTDisPresetProperties",
                        "array",
                        context.packageName
                    )
                    presetPropertyKeys.addAll(context.resources.getStringArray(resId).toList())
                } catch (e: NoClassDefFoundError) {
                    LogUtils.printWithTag("CyreLio", e.toString())
                } catch (e: Exception) {
                    LogUtils.printWithTag("CyreLio", e.toString())
                }
            }
        }
    }

    private fun loadPresetProperties(context: Context, config: ConfigBuilder) {
        // Fills userProperties and staticProperties from the device, and passes the preset key
        // list along.
        EventUtils.fillDeviceProperties(
            context,
            userProperties,
            staticProperties,
            presetPropertyKeys
        )
    }

    internal fun setNetworkType(networkType: NetworkUtil.NetworkType) {
        userProperties["#network_type"] = NetworkUtil.typeName(networkType)
    }

    private fun registerNetworkListener(context: Context) {
        // Register network change listener
        NetworkUtil.StatusMonitor.getInstance(context)
            .addListener(object : NetworkUtil.OnNetworkStatusChangedListener {
                override fun onConnected(networkType: NetworkUtil.NetworkType) {
                    LogUtils.d("onNetConnChanged", networkType)
                    setNetworkType(networkType)
                    EmulatorDetector.getInstance()?.check()
                }

                override fun onDisconnected() {
                    setNetworkType(NetworkUtil.NetworkType.NETWORK_NO)
                }
            })
    }

    internal fun encodeCyreLioId(deviceId: String): String {
        // Joins deviceId and the configured client secret with '+', encodes the result and stores
        // it as the id. An empty deviceId or an encoding exception returns the empty string, which
        // listeners then receive. The exception is reported as error 1004.
        try {
            return if (deviceId.isNotEmpty()) {
                IdEncoder.getInstance().encode(
                    deviceId + '+' + ConfigBuilder.getInstance().clientSecret
                ).also { scheduleCyreLioId(it) }
            } else {
                ""
            }
        } catch (e: Exception) {
            QualityErrorReporter.getInstance().reportError(
                1004,
                e.message,
                "throw exception when sdk init "
            )
        }
        return ""
    }

    private fun initDeviceIds(
        context: Context,
        isCache: Boolean
    ) {
        var deviceId = ""
        // Reads the advertising id and the limit-ad-tracking flag. Any failure here is ignored and
        // leaves deviceId empty.
        try {
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            val adId = adInfo.id ?: ""
            // This must be set before setGaid runs, because setGaid checks it.
            adTrackingLimited = adInfo.isLimitAdTrackingEnabled
            deviceId = adId
        } catch (e: Exception) {
        }

        try {
            SessionManager.getInstance()?.init(context)
            // A failed lookup, limited tracking or the fixed value in this check each switch to
            // the Android id. That id then also becomes the input to encodeCyreLioId.
            if (deviceId.isEmpty() || adTrackingLimited || deviceId == "00000000-0000-0000-0000-000000000000") {
                // Fall back to the Android id when no usable advertising id is available
                deviceId = DeviceIdProvider.getAndroidId(context)
                setAndroidId(deviceId)
            } else {
                setGaid(deviceId)
            }
            // With a cached id the listeners were already notified in fetchCyreLioId, so a new
            // id is encoded and posted only when nothing was cached.
            if (!isCache) {
                postIdToListeners(encodeCyreLioId(deviceId))
            }
        } catch (e: Exception) {
            // An exception anywhere in this block, including from SessionManager, is reported as
            // error 1003 and skips posting the id.
            QualityErrorReporter.getInstance().reportError(
                1003,
                e.message,
                "throw exception when sdk init "
            )
        }
    }
}
