@file:JvmName("AdValidator")

package com.zalmevio.ad

// Only the non-null parameter types are enforced; nothing else is checked.
fun validateAdParams(
    adId: String,
    adIdName: String?,
    adType: AdType,
    adTypeName: String?,
    adPlatform: AdPlatform,
    adPlatformName: String?,
    placementId: String,
    placementIdName: String?,
    appKey: String,
    appKeyName: String?
) {
}
