/*
 * Turns AdMob interstitial load failures into request errors for the mediated interstitial
 * listener. The LoadAdError and AdError overloads pass only the numeric code to the private
 * overload, which converts it with convertAdMobErrorCode. The String overload converts the message
 * with convertToRequestError instead. Each call reports exactly one onInterstitialFailedToLoad.
 */
package com.yandex.mobile.ads.mediation.interstitial

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.LoadAdError
import com.yandex.mobile.ads.mediation.base.AdMobAdapterErrorConverter
import com.yandex.mobile.ads.mediation.interstitial.MediatedInterstitialAdapter.MediatedInterstitialAdapterListener

internal class AdMobInterstitialErrorHandler {

    /**
     * Each handler has its own converter, which every overload uses.
     */
    private val adMobAdapterErrorConverter: AdMobAdapterErrorConverter = AdMobAdapterErrorConverter()

    fun handleOnAdFailedToLoad(
        loadAdError: LoadAdError,
        interstitialAdapterListener: MediatedInterstitialAdapterListener
    ) {
        handleOnAdFailedToLoad(loadAdError.code, interstitialAdapterListener)
    }

    /**
     * The message may be null and reaches the converter unchanged.
     */
    fun handleOnAdFailedToLoad(
        errorMessage: String?,
        interstitialAdapterListener: MediatedInterstitialAdapterListener
    ) {
        val requestError = adMobAdapterErrorConverter.convertToRequestError(errorMessage)
        interstitialAdapterListener.onInterstitialFailedToLoad(requestError)
    }

    fun handleOnAdFailedToLoad(
        adError: AdError,
        interstitialAdapterListener: MediatedInterstitialAdapterListener
    ) {
        handleOnAdFailedToLoad(adError.code, interstitialAdapterListener)
    }

    private fun handleOnAdFailedToLoad(errorCode: Int, adapterListener: MediatedInterstitialAdapterListener) {
        val requestError = adMobAdapterErrorConverter.convertAdMobErrorCode(errorCode)
        adapterListener.onInterstitialFailedToLoad(requestError)
    }
}
