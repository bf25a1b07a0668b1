/*
 * Reports whether the device has a usable network and whether it is on Wi-Fi, using the
 * capabilities API on Android M and later and NetworkInfo below it. isNetworkAvailable is the
 * guarded entry point: without ACCESS_NETWORK_STATE, or when an exception is thrown, it returns
 * false; otherwise it delegates to isNetworkConnected, which relies on hasUsableTransport on newer
 * systems.
 */
package app.tracking

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.annotation.RequiresApi
import com.zalmevio.analytics.utils.LogUtils

object NetworkStatus {
    const val RESERVED_CODE = 307

    fun isNetworkAvailable(context: Context): Boolean {
        var isNetworkAvailable = false
        if (DeviceInfo.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            try {
                val connectivityManager =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                isNetworkAvailable = isNetworkConnected(connectivityManager)
            } catch (e: Exception) {
                LogUtils.e(e)
            }
        }
        return isNetworkAvailable
    }

    @SuppressLint("NewApi")
    fun isNetworkConnected(connectivityManager: ConnectivityManager?): Boolean {
        if (connectivityManager == null) return false

        // On M and above, a missing active network or missing capabilities falls through to the
        // final false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager.activeNetwork?.let { activeNetwork ->
                connectivityManager.getNetworkCapabilities(activeNetwork)?.let { capabilities ->
                    return hasUsableTransport(capabilities)
                }
            }
        } else {
            return connectivityManager.activeNetworkInfo?.isConnected == true
        }

        return false
    }

    @RequiresApi(Build.VERSION_CODES.M)
    fun hasUsableTransport(capabilities: NetworkCapabilities?): Boolean {
        // Any one listed transport is enough, or a validated capability on any transport; null
        // capabilities give false.
        return capabilities?.run {
            hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                    // 7: test transport, no public constant
                    hasTransport(7) ||
                    hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                    hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } ?: false
    }

    @SuppressLint("NewApi")
    fun isWifiConnected(connectivityManager: ConnectivityManager?): Boolean {
        // On M and above a null manager gives false through the safe calls; below M a connection
        // still being set up also counts as Wi-Fi connected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager?.activeNetwork?.let { activeNetwork ->
                connectivityManager.getNetworkCapabilities(activeNetwork)?.let { capabilities ->
                    return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                }
            }
            return false
        } else {
            @Suppress("DEPRECATION")
            val info = connectivityManager?.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
            return info != null && info.isConnectedOrConnecting
        }
    }
}
