/*
 * Declares the SDK's public surface as open methods with empty bodies and neutral defaults. A
 * subclass overrides only what it supports, and the opt-out EmptyAnalytics inherits silent no-ops.
 * The two internal start-up steps are concrete. attachContext picks up the shared config and
 * builds the store from a context. initInternal, which suspends, hands the shared config to
 * CyreLioManager's initSdk.
 */
package analytics

import android.content.Context
import com.zalmevio.analytics.OnCyreLioIdListener
import config.ConfigBuilder
import cyrelio.core.CyreLioManager
import org.json.JSONObject
import storage.DataTowerStore

/** The SDK's public API. Every call here does nothing: AnalyticsImpl is the working one. */
abstract class AnalyticsApi {
    /**
     * Null until attachContext runs; after that it holds the shared ConfigBuilder instance itself,
     * not a copy.
     */
    internal var config: ConfigBuilder? = null

    internal fun attachContext(context: Context) {
        config = ConfigBuilder.getInstance()
        // Builds a new store and makes it the one DataTowerStore.getInstance() answers; the
        // returned store is not kept here.
        DataTowerStore.getInstance(context)
    }

    /**
     * Must be called from a coroutine. It reads ConfigBuilder.getInstance() directly rather than
     * the field above, so it does not depend on attachContext having run.
     */
    internal suspend fun initInternal(context: Context) {
        CyreLioManager.getInstanceLazy().initSdk(context, ConfigBuilder.getInstance())
    }

    /**
     * Empty here; only an override answers a real id.
     */
    open fun getDistinctId(): String = ""
    open fun flush() {}
    open fun setDistinctId(distinctId: String?) {}
    open fun trackEvent(eventName: String) {}
    open fun trackSimpleEvent(eventName: String) {}
    open fun setSuperProperties(properties: String?) {}
    open fun timeEvent(eventName: String) {}
    open fun unsetSuperProperty(superProperty: String?) {}
    open fun setCyreLioIdListener(onCyreLioIDListener: OnCyreLioIdListener) {}
    open fun sendUserCommand(userCommandId: String?) {}
    open fun deleteUser() {}
    open fun removeSuperProperty(property: String?) {}
    open fun trackEventMap(eventName: String?, isEventTiming: Boolean, properties: Map<String, Any?>?) {}
    open fun recordEvent(eventName: String, properties: JSONObject?) {}
    open fun setUserProfile(property: JSONObject?) {}
    open fun appendUserProfile(property: JSONObject?) {}
    open fun uniqAppendUserProfile(property: JSONObject?) {}
    open fun addUserProfile(property: JSONObject?) {}
    open fun trackEventInternal(event: String?, isEventTiming: Boolean, properties: JSONObject?) {}
    open fun trackEventWithProperties(eventName: String, properties: JSONObject) {}
    open fun trackTimedEvent(eventName: String) {}
    open fun setUserProfileOnce(property: JSONObject?) {}
    open fun unsetUserProfile(vararg properties: String) {}
    /**
     * Null here means no answer, which is distinct from false.
     */
    open fun isTrackingEnabled(): Boolean? = null
    open fun setTrackingEnabled(enabled: Boolean?) {}
}
