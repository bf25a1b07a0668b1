/*
 * Integer codes for third-party share types; only ADJUST is defined, with the value 1.
 */
package com.zalmevio.analytics

object DTThirdPartyShareType {
    const val ADJUST = 1
}
