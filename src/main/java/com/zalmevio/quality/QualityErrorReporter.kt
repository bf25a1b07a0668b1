/*
 * Writes SDK errors to the error log as "error", code, message and detail, joined by spaces; a
 * null message prints as "null".
 */
package com.zalmevio.quality

import com.zalmevio.analytics.utils.LogUtils

/** The SDK's own error records. */
class QualityErrorReporter private constructor() {
    fun reportError(code: Int, message: String?, detail: String = "") {
        LogUtils.e("error", code, message, detail)
    }

    companion object {
        private val instance = QualityErrorReporter()

        fun getInstance(): QualityErrorReporter = instance
    }
}
