/*
 * Callback that receives the cyreLioId string once it has been completed.
 */
package com.zalmevio.analytics

interface OnCyreLioIdListener {
    fun onCyreLioIdCompleted(cyreLioId: String)
}
