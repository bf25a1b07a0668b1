/*
 * Joins varargs into one line and prints it through android.util.Log only when its priority
 * reaches the shared config's logLevel.
 */
package com.zalmevio.analytics.utils

import android.util.Log
import config.ConfigBuilder

/** The SDK's log, printed when a message's priority is at or above ConfigBuilder.logLevel. */
object LogUtils {
    private const val TAG = "ZalmeVio"

    fun d(vararg messages: Any?) = print(Log.DEBUG, TAG, join(messages))

    fun e(vararg messages: Any?) = print(Log.ERROR, TAG, join(messages))

    fun printWithTag(tag: String, message: String) = print(Log.DEBUG, tag, message)

    /**
     * A Throwable becomes its full stack trace; a null argument prints as "null".
     */
    private fun join(messages: Array<out Any?>) = messages.joinToString(" ") {
        if (it is Throwable) Log.getStackTraceString(it) else it.toString()
    }

    private fun print(priority: Int, tag: String, message: String) {
        // At the default VERBOSE level everything prints; at Log.ERROR, d() and printWithTag stay
        // silent.
        if (priority >= ConfigBuilder.getInstance().logLevel) {
            Log.println(priority, tag, message)
        }
    }
}
