/*
 * Robolectric tests of start-up through CyreLioManager. After a harness reset, starting the app
 * must fill the system, user and static properties. It must derive the dt id as a SHA-256 digest,
 * of the advertising id or of the Android id when ad tracking is limited, and store it. It must
 * also hand that id to each listener on the main thread, whether the listener was set before or
 * after the id was known, or its task ran late.
 */
package analytics

import android.os.Build
import android.os.Looper
import android.provider.Settings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.zalmevio.analytics.OnCyreLioIdListener
import com.zalmevio.analytics.ZalmeVio
import cyrelio.core.CyreLioManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import runtime.TaskExecutor
import storage.DataTowerStore
import support.Harness
import support.Harness.ANDROID_ID
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class InitTest {
    /**
     * A getter, so each use asks getInstanceLazy() again after the reset.
     */
    private val manager get() = CyreLioManager.getInstanceLazy()

    @Before
    fun setUp() = Harness.reset()

    @Test
    fun initSdkFillsThePropertiesAndStoresTheDtIdFromTheAndroidId() {
        val app = Harness.startApp()
        // The expected id, as Harness.sha256 computes it over the Android id followed by "+".
        val dtId = Harness.sha256("$ANDROID_ID+")
        val system = manager.getSystemProperties()
        assertEquals(dtId, manager.getCyreLioId())
        // The store's Result is already complete, so await returns the stored id at once.
        assertEquals(dtId, runBlocking { DataTowerStore.getInstance()!!.dtId().deferred.await() })
        assertEquals("app-1", system["#app_id"])
        assertEquals(app.packageName, system["#bundle_id"])
        assertEquals(true, system["#debug"])
        assertEquals(ANDROID_ID, system["#android_id"])
        val user = manager.getUserProperties()
        assertEquals("Android", user["#os"])
        assertEquals(Build.MODEL, user["#device_model"])
        assertEquals(app.resources.displayMetrics.widthPixels, user["#screen_width"])
        assertEquals("Android", user["#sdk_type"])
        assertEquals("Android", manager.getStaticProperties()["#active_os"])

        // A second initSDK call with another app id replaces #app_id, so a repeated start is not
        // ignored.
        ZalmeVio.initSDK(app, "app-2", Harness.url)
        Harness.drain()
        assertEquals("app-2", manager.getSystemProperties()["#app_id"])
    }

    @Test
    fun theAdvertisingIdMakesTheDtId() {
        // Supplies the advertising id before the start; since tracking is not limited, it becomes
        // the gaid and is digested into the dt id.
        AdvertisingIdClient.testInfo = AdvertisingIdClient.Info("gaid-1", false)
        Harness.startApp()
        assertEquals("gaid-1", manager.getGaid())
        assertEquals(Harness.sha256("gaid-1+"), manager.getCyreLioId())
    }

    @Test
    fun withAdTrackingLimitedTheAndroidIdMakesTheDtId() {
        // With the limit flag set, the gaid is left empty and the dt id falls back to the Android
        // id.
        AdvertisingIdClient.testInfo = AdvertisingIdClient.Info("gaid-1", true)
        Harness.startApp()
        assertEquals("", manager.getGaid())
        assertEquals(Harness.sha256("$ANDROID_ID+"), manager.getCyreLioId())
    }

    @Test
    fun theDtIdReachesListenersSetBeforeAndAfterItIsKnown() {
        val ids = mutableListOf<String>()
        fun listener(name: String) = object : OnCyreLioIdListener {
            override fun onCyreLioIdCompleted(cyreLioId: String) {
                // Listeners must be called on the main thread.
                assertSame(Looper.getMainLooper().thread, Thread.currentThread())
                ids += "$name $cyreLioId"
            }
        }
        // A listener set before the start hears nothing until the id is known.
        AnalyticsImpl.getInstance().setCyreLioIdListener(listener("before"))
        Harness.drain()
        assertEquals(emptyList<String>(), ids)
        Harness.startApp()
        // Idling the main looper delivers the posted id to the first listener before the second
        // one is set.
        shadowOf(Looper.getMainLooper()).idle()
        AnalyticsImpl.getInstance().setCyreLioIdListener(listener("after"))
        Harness.drain()
        shadowOf(Looper.getMainLooper()).idle()
        val dtId = Harness.sha256("$ANDROID_ID+")
        assertEquals(listOf("before $dtId", "after $dtId"), ids)
    }

    @Test
    fun aListenerWhoseTaskRunsAfterTheIdIsDeliveredIsStillCalled() {
        val app = RuntimeEnvironment.getApplication()
        // Sets the Android id that the dt id is digested from, because this test does not call
        // Harness.startApp.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
        val ids = mutableListOf<String>()
        val executorHeld = CountDownLatch(1)
        // Holds the single TaskExecutor thread, so the listener's task waits behind this one.
        TaskExecutor.getInstance().execute { executorHeld.await() }
        AnalyticsImpl.getInstance().setCyreLioIdListener(object : OnCyreLioIdListener {
            override fun onCyreLioIdCompleted(cyreLioId: String) {
                ids += cyreLioId
            }
        })
        // The start's fallback steps: the id is made and posted, and the main thread delivers it
        // before the listener's task gets the executor.
        manager.initAndRecord(app, false)
        shadowOf(Looper.getMainLooper()).idle()
        // Releasing the worker lets the late listener task run; it must still receive the id
        // exactly once.
        executorHeld.countDown()
        Harness.drain()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(Harness.sha256("$ANDROID_ID+")), ids)
    }
}
