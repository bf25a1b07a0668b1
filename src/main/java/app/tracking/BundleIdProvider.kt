/*
 * Answers the host app's package name as its bundle id, read straight from the context.
 */
package app.tracking

import android.content.Context

object BundleIdProvider {
    /** The host app's package name. */
    fun bundleId(context: Context): String = context.packageName
}
