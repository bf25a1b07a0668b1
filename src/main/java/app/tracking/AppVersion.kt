/*
 * Reads the host app's version name and code from its own package info, turning a missing name
 * into an empty string.
 */
package app.tracking

import android.content.Context

/** The host app's version. */
object AppVersion {
    fun versionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    @Suppress("DEPRECATION")
    fun versionCode(context: Context): Int =
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode
}
