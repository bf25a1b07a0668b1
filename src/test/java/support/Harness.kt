/*
 * Starts one HTTP server on a free local port when the object is first used, and stores each event
 * of every upload answered with 200 in received. Tests call reset, then startApp, then flushed.
 * reset waits for pending SDK work and points the SDK back at this server. startApp initialises
 * the SDK, and flushed waits, flushes and returns everything received since the last reset.
 */
package support

import analytics.AnalyticsImpl
import android.Manifest
import android.app.Application
import android.provider.Settings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.sun.net.httpserver.HttpServer
import com.zalmevio.analytics.DT
import config.ConfigBuilder
import cyrelio.core.CyreLioManager
import cyrelio.core.EventManager
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import runtime.TaskExecutor
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList

/** The host's part in the tests: a local server for the events, and a fresh start for each test. */
object Harness {
    const val ANDROID_ID = "a1b2c3d4e5f60718"
    /**
     * The server's thread appends to this list while tests read it, hence a copy-on-write list.
     */
    val received = CopyOnWriteArrayList<JSONObject>()

    @Volatile
    var status = 200

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            if (status == 200) JSONArray(body).let { events -> (0 until events.length()).forEach { received += events.getJSONObject(it) } }
            // -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/"

    /** Waits until the SDK's executor has run what was queued on it, and what that queued in turn. */
    fun drain() = repeat(10) { TaskExecutor.getInstance().submit {}.get() }

    /** Forgets what earlier tests left in the SDK's shared instances. */
    fun reset() {
        drain()
        // Turns opt-out off and tracking on, and points the SDK at this server again.
        ConfigBuilder.getInstance().apply { optOut = false; trackingEnabled = true; clientSecret = "" }.serverUrl(url)
        AdvertisingIdClient.testInfo = null
        status = 200
        // Runs before received.clear(), so whatever this flush delivers is discarded too; the
        // reflection after it empties CyreLioManager's private systemProperties map.
        EventManager.getInstance().flushAll()
        received.clear()
        (CyreLioManager::class.java.getDeclaredField("systemProperties")
            .apply { isAccessible = true }.get(CyreLioManager.getInstanceLazy()) as MutableMap<*, *>).clear()
    }

    /** What an app does at its start, on a device with an Android id. */
    fun startApp(): Application {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
        DT.initSDK(app, "app-1", url, "gp", true, 2, JSONObject().put("level", 3))
        drain()
        return app
    }

    /** Flushes through the API and answers the events that the server has received. */
    fun flushed(): List<JSONObject> {
        drain()
        AnalyticsImpl.getInstance().flush()
        drain()
        return received.toList()
    }

    /**
     * getString throws if a received event has no #event_name.
     */
    fun flushed(name: String) = flushed().filter { it.getString("#event_name") == name }

    /**
     * Gives the lowercase hex of the SHA-256 of the text's UTF-8 bytes, two digits per byte.
     */
    fun sha256(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
