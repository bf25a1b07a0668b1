/*
 * Classifies the current connection as Wi-Fi, mobile or none, and turns default-network changes
 * into listener calls. getNetworkType asks NetworkStatus about availability first and Wi-Fi
 * second, so any other available connection counts as mobile. StatusMonitor registers itself as
 * the default-network callback when it is built. On each change it re-reads the type through
 * getNetworkType and passes it to every listener.
 */
package com.zalmevio.analytics.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import app.tracking.NetworkStatus
import java.util.concurrent.CopyOnWriteArrayList

object NetworkUtil {
    enum class NetworkType {
        NETWORK_WIFI,
        NETWORK_MOBILE,
        NETWORK_NO
    }

    /** The current network type. */
    fun getNetworkType(context: Context): NetworkType = when {
        !NetworkStatus.isNetworkAvailable(context) -> NetworkType.NETWORK_NO
        NetworkStatus.isWifiConnected(context.getSystemService(ConnectivityManager::class.java)) ->
            NetworkType.NETWORK_WIFI
        else -> NetworkType.NETWORK_MOBILE
    }

    /**
     * Fixed uppercase names, one per type. The when is exhaustive, so a new NetworkType will not
     * compile until it is mapped here.
     */
    fun typeName(networkType: NetworkType): String = when (networkType) {
        NetworkType.NETWORK_WIFI -> "WIFI"
        NetworkType.NETWORK_MOBILE -> "MOBILE"
        NetworkType.NETWORK_NO -> "NONE"
    }

    interface OnNetworkStatusChangedListener {
        fun onConnected(networkType: NetworkType)

        fun onDisconnected()
    }

    /** Tells its listeners when the default network becomes available or is lost. */
    class StatusMonitor private constructor(private val context: Context) :
        ConnectivityManager.NetworkCallback() {
        /**
         * Callbacks iterate a snapshot, so a listener added during a callback is first called on
         * the next change, and the iteration running at that moment is not disturbed.
         */
        private val listeners = CopyOnWriteArrayList<OnNetworkStatusChangedListener>()

        /**
         * Registration happens in the constructor, so a monitor receives changes as soon as
         * getInstance builds it.
         */
        init {
            context.getSystemService(ConnectivityManager::class.java)
                ?.registerDefaultNetworkCallback(this)
        }

        fun addListener(listener: OnNetworkStatusChangedListener) {
            listeners.add(listener)
        }

        override fun onAvailable(network: Network) {
            // The type is read again through getNetworkType rather than taken from the network
            // argument, so it matches what NetworkStatus reports.
            val networkType = getNetworkType(context)
            listeners.forEach { it.onConnected(networkType) }
        }

        /**
         * A loss carries no type, only the disconnect.
         */
        override fun onLost(network: Network) {
            listeners.forEach { it.onDisconnected() }
        }

        companion object {
            private var instance: StatusMonitor? = null

            /** One monitor for the application that it is asked for. */
            @Synchronized
            fun getInstance(context: Context): StatusMonitor {
                // Keyed to the application context, so asking from any activity of the same app
                // reuses one monitor. A different application context builds and stores a new
                // monitor.
                val application = context.applicationContext
                return instance?.takeIf { it.context == application }
                    ?: StatusMonitor(application).also { instance = it }
            }
        }
    }
}
