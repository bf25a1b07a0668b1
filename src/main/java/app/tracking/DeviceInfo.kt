/*
 * Reads device, OS, locale, screen and carrier facts from Android system services and Build
 * constants on every call, with nothing cached. Both carrier codes split one network-operator
 * string: the first three characters form the country code and the rest form the network code.
 */
package app.tracking

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import java.util.Locale

/** The device facts that the SDK's properties read. */
object DeviceInfo {
    /**
     * Empty when there is no telephony service or no operator. For an operator string "12345", mcc
     * gives "123" and mnc gives "45".
     */
    private fun networkOperator(context: Context): String =
        (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)
            ?.networkOperator ?: ""

    /** The mobile country code, "" when unknown. */
    fun mcc(context: Context): String = networkOperator(context).take(3).takeIf { it.length == 3 } ?: ""

    /** The mobile network code, "" when unknown. */
    fun mnc(context: Context): String = networkOperator(context).drop(3)

    /**
     * Uses the first locale of the app's configuration, which can differ from the
     * Locale.getDefault() that osLangCode reads.
     */
    fun osCountryCode(context: Context): String = context.resources.configuration.locales[0].country

    fun osLangCode(): String = Locale.getDefault().language

    fun osVersionName(): String = Build.VERSION.RELEASE

    fun deviceManufacturer(): String = Build.MANUFACTURER

    fun deviceBrand(): String = Build.BRAND

    fun deviceModel(): String = Build.MODEL

    /** [width, height] in pixels. */
    fun screenSize(context: Context): IntArray =
        context.resources.displayMetrics.let { intArrayOf(it.widthPixels, it.heightPixels) }

    /**
     * True only for a granted permission; a denied permission and one never requested both answer
     * false.
     */
    fun hasPermission(context: Context, permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
