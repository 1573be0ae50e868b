/*
 * Adapts a loaded AdMob NativeAd to the MediatedNativeAd interface. It returns the assets built on
 * load, hands binding and unbinding to the AdMobAdRenderer's render and clean, and its destroy
 * releases the wrapped SDK ad.
 */
package com.yandex.mobile.ads.mediation.nativeads

import com.google.android.gms.ads.nativead.NativeAd
import com.yandex.mobile.ads.nativeads.AdMobAdRenderer
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder

internal class AdMobNativeAd(
    private val nativeAd: NativeAd,
    private val adRenderer: AdMobAdRenderer,
    private val mediatedNativeAdAssets: MediatedNativeAdAssets
) : MediatedNativeAd {

    override fun getMediatedNativeAdAssets(): MediatedNativeAdAssets {
        return mediatedNativeAdAssets
    }

    override fun bindNativeAd(viewBinder: NativeAdViewBinder) {
        adRenderer.render(viewBinder)
    }

    override fun unbindNativeAd(viewBinder: NativeAdViewBinder) {
        adRenderer.clean(viewBinder)
    }

    override fun destroy() {
        nativeAd.destroy()
    }
}
