/*
 * Tests NetworkStatus' helpers against Robolectric's shadow ConnectivityManager, setting the
 * active network's capabilities and the ACCESS_NETWORK_STATE permission by hand. A network counts
 * as available only with both the permission and a usable transport. A null manager or null
 * capabilities gives false.
 */
package app.tracking

import android.Manifest
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NetworkStatusTest {
    /**
     * Builds capabilities holding the given transports; called with no arguments, it holds none.
     */
    private fun capabilities(vararg transports: Int) = ShadowNetworkCapabilities.newInstance().also { capabilities ->
        transports.forEach { shadowOf(capabilities).addTransportType(it) }
    }

    @Test
    fun aNetworkIsAvailableOnlyWithThePermissionAndAUsableTransport() {
        val app = RuntimeEnvironment.getApplication()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities(NetworkCapabilities.TRANSPORT_CELLULAR))
        // With a cellular transport present, only the permission decides the result: denied gives
        // false, granted gives true.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        assertFalse(NetworkStatus.isNetworkAvailable(app))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        assertTrue(NetworkStatus.isNetworkAvailable(app))
        assertFalse(NetworkStatus.isWifiConnected(connectivity))

        // Capabilities with no transport count as not connected.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities())
        assertFalse(NetworkStatus.isNetworkConnected(connectivity))
        assertFalse(NetworkStatus.isNetworkConnected(null))
    }

    @Test
    fun eachListedTransportIsUsableAndWifiIsTold() {
        assertFalse(NetworkStatus.hasUsableTransport(null))
        // Each of these transports alone, including the raw value 7, is enough to count as usable.
        for (transport in listOf(
            NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR,
            NetworkCapabilities.TRANSPORT_ETHERNET, 7, NetworkCapabilities.TRANSPORT_VPN
        )) {
            assertTrue(NetworkStatus.hasUsableTransport(capabilities(transport)))
        }
        // Bluetooth alone is not usable, but the same transport becomes usable once
        // NET_CAPABILITY_VALIDATED is added.
        assertFalse(NetworkStatus.hasUsableTransport(capabilities(NetworkCapabilities.TRANSPORT_BLUETOOTH)))
        val validated = capabilities(NetworkCapabilities.TRANSPORT_BLUETOOTH)
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        assertTrue(NetworkStatus.hasUsableTransport(validated))

        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        // Only a wifi transport on the active network makes isWifiConnected true; the cellular
        // case in the first test gave false.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities(NetworkCapabilities.TRANSPORT_WIFI))
        assertTrue(NetworkStatus.isWifiConnected(connectivity))
        assertFalse(NetworkStatus.isWifiConnected(null))
    }
}
