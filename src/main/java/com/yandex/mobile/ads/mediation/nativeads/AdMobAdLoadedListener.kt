/*
 * Handles a loaded AdMob native ad: it builds the assets, wraps the ad with an AdMobAdRenderer in
 * an AdMobNativeAd and reports it once, as either an app-install ad or a content ad.
 */
package com.yandex.mobile.ads.mediation.nativeads

import com.google.android.gms.ads.nativead.NativeAd
import com.yandex.mobile.ads.mediation.base.AdMobMediationDataParser
import com.yandex.mobile.ads.nativeads.AdMobAdRenderer

internal class AdMobAdLoadedListener(
    private val mediatedAdAssetsCreator: AdMobMediatedAdAssetsCreator,
    private val mediationDataParser: AdMobMediationDataParser,
    private val mediatedNativeAdapterListener: MediatedNativeAdapterListener
) : NativeAd.OnNativeAdLoadedListener {

    override fun onNativeAdLoaded(nativeAd: NativeAd) {
        val mediatedNativeAdAssets = mediatedAdAssetsCreator.createMediatedNativeAdAssets(nativeAd)
        val adMobAdRenderer = AdMobAdRenderer(nativeAd, mediationDataParser)
        val mediatedNativeAd = AdMobNativeAd(nativeAd, adMobAdRenderer, mediatedNativeAdAssets)

        if (isAppInstallAd(mediatedNativeAdAssets)) {
            mediatedNativeAdapterListener.onAppInstallAdLoaded(mediatedNativeAd)
        } else {
            mediatedNativeAdapterListener.onContentAdLoaded(mediatedNativeAd)
        }
    }

    private fun isAppInstallAd(mediatedNativeAdAssets: MediatedNativeAdAssets): Boolean {
        // The rating is non-null only when the star rating is present and not 0.0. So a rating of
        // 4.5 gives an app-install ad, while 0.0 or no rating gives a content ad.
        return mediatedNativeAdAssets.rating != null
    }
}
