/*
 * Forwards AdMob native ad events to the mediated native listener. A failure's AdMob error code is
 * converted before it is passed on, while clicks and impressions go straight through.
 */
package com.yandex.mobile.ads.mediation.nativeads

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.yandex.mobile.ads.mediation.base.AdMobAdapterErrorConverter

class AdMobAdListener(
    private val adMobAdapterErrorConverter: AdMobAdapterErrorConverter,
    private val mediatedNativeAdapterListener: MediatedNativeAdapterListener
) : AdListener() {

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        val yandexErrorCode = adMobAdapterErrorConverter.convertAdMobErrorCode(loadAdError.code)
        mediatedNativeAdapterListener.onAdFailedToLoad(yandexErrorCode)
    }

    /**
     * Open and close events are not forwarded to the mediated listener.
     */
    override fun onAdClosed() {
    }

    override fun onAdOpened() {
    }

    override fun onAdClicked() {
        mediatedNativeAdapterListener.onAdClicked()
    }

    override fun onAdImpression() {
        mediatedNativeAdapterListener.onAdImpression()
    }
}
