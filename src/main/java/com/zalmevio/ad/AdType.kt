/*
 * Four ad-format constants with no fields or methods of their own.
 */
package com.zalmevio.ad

enum class AdType {
    BANNER,
    INTERSTITIAL,
    NATIVE,
    REWARDED
}
