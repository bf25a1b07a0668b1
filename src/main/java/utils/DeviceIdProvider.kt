/*
 * Reads the device's Android id from secure settings and answers an empty string when it is
 * missing.
 */
package utils

import android.content.Context
import android.provider.Settings

object DeviceIdProvider {
    /** The device's Android id, "" when none. */
    fun getAndroidId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
