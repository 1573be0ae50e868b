/*
 * Returns the AdMob SDK version string, with a fixed fallback.
 */
package com.yandex.mobile.ads.mediation.base

import com.google.android.gms.ads.MobileAds

internal class AdMobVersionProvider {

    fun getVersion(): String =
        try {
            MobileAds.getVersionString()
        } catch (throwable: Throwable) {
            DEFAULT_VALUE
        }

    companion object {
        private const val DEFAULT_VALUE = "null"
    }
}
