/*
 * Logs a quality action with its time at debug priority.
 */
package com.zalmevio.quality

import com.zalmevio.analytics.utils.LogUtils

/** The SDK's own timing records. */
object QualityRecorder {
    fun record(action: QualityAction, timeMillis: Long) {
        LogUtils.d("quality", action, timeMillis)
    }
}
