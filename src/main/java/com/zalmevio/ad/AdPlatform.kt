/*
 * Three ad-platform constants with no fields or methods of their own.
 */
package com.zalmevio.ad

enum class AdPlatform {
    ADMOB,
    MAX,
    IRONSOURCE
}
