/*
 * Picks the largest AppLovin banner size that fits inside a container. It tests leaderboard, then
 * medium rectangle, then standard banner, and returns null when none fits.
 */
package com.yandex.mobile.ads.mediation.banner.size

import com.applovin.sdk.AppLovinAdSize

internal class AppLovinAdSizeConverter {

    fun convertToAppLovinAdSize(containerWidth: Int, containerHeight: Int): AppLovinAdSize? =
        when {
            // Order matters because each check compares the container's height with the AppLovin
            // size's height and its width with this class's minimum. A 310-wide container can
            // still get MREC (minimum 300) but never BANNER (minimum 320).
            containerHeight >= AppLovinAdSize.LEADER.height && containerWidth >= MIN_LEADER_WIDTH -> AppLovinAdSize.LEADER
            containerHeight >= AppLovinAdSize.MREC.height && containerWidth >= MIN_MREC_WIDTH -> AppLovinAdSize.MREC
            containerHeight >= AppLovinAdSize.BANNER.height && containerWidth >= MIN_BANNER_WIDTH -> AppLovinAdSize.BANNER
            else -> null
        }

    companion object {
        private const val MIN_BANNER_WIDTH = 320
        private const val MIN_LEADER_WIDTH = 728
        private const val MIN_MREC_WIDTH = 300
    }
}
