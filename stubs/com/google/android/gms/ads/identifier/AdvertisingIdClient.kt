// Stand-in for Google Play services' advertising id client, which no registry here serves.
// As on a device without Play services it throws, unless a test's own call has set the Info.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.io.IOException

class AdvertisingIdClient {
    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)

    companion object {
        /** Set only by a test's own call. */
        @Volatile
        var testInfo: Info? = null

        /**
         * Ignores the context; unlike Play services, it only returns the Info that a test has set.
         */
        @JvmStatic
        fun getAdvertisingIdInfo(context: Context): Info =
            testInfo ?: throw IOException("Google Play services is not available")
    }
}
