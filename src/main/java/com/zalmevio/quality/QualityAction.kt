/*
 * Four begin and end markers that QualityRecorder.record logs together with a time.
 */
package com.zalmevio.quality

enum class QualityAction {
    GETDTIDBEGIN,
    GETDTIDEND,
    SDKINITBEGIN,
    SDKINITEND
}
