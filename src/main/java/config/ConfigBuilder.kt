/*
 * Holds the SDK-wide settings in one shared instance that every part reads through getInstance(),
 * so a change is seen everywhere at once. Context, server URL, channel and common properties
 * change only through their chaining setters; the remaining settings are plain public vars.
 */
package config

import android.content.Context
import android.util.Log
import org.json.JSONObject

/**
 * The SDK's settings, one shared instance: the fluent setters keep their value and return the
 * builder.
 */
class ConfigBuilder private constructor() {
    var context: Context? = null
        private set
    /**
     * EventManager posts each flush here. With the empty default, URL() throws, so flushAll logs
     * the failure and keeps the queue.
     */
    var serverUrl: String = ""
        private set
    /**
     * While this is empty, no #channel is added to events.
     */
    var channel: String = ""
        private set
    /**
     * Merged into the properties of every event whose name does not start with #user_, after the
     * user properties, so a key here overrides a user property of the same name.
     */
    var commonProperties: JSONObject = JSONObject()
        private set
    var appId: String = ""
    var isDebug: Boolean = false

    /** An android.util.Log priority: messages below it are not printed. */
    var logLevel: Int = Log.VERBOSE
    var optOut: Boolean = false
    /**
     * EventTracker's queue() refuses every event while this is false.
     */
    var trackingEnabled: Boolean = true
    var clientSecret: String = ""

    fun context(context: Context) = apply { this.context = context }

    fun serverUrl(serverUrl: String) = apply { this.serverUrl = serverUrl }

    fun channel(channel: String) = apply { this.channel = channel }

    fun commonProperties(commonProperties: JSONObject) =
        apply { this.commonProperties = commonProperties }

    fun sdkType(): String = "Android"

    /** The version in pom.xml. */
    fun sdkVersionName(): String = "1.0.0"

    companion object {
        private val instance = ConfigBuilder()

        fun getInstance(): ConfigBuilder = instance
    }
}
