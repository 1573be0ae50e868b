/*
 * Copies an AdMob NativeAd into MediatedNativeAdAssets through its builder. Each optional asset
 * has its own helper, which returns null when the ad lacks usable data and so leaves that field
 * null.
 */
package com.yandex.mobile.ads.mediation.nativeads

import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAd.Image

/**
 * Provides the creation of mediated ad assets using the native ad objects.
 */
internal class AdMobMediatedAdAssetsCreator {

    companion object {
        private const val INVALID_RATING = 0.0
    }

    fun createMediatedNativeAdAssets(nativeAd: NativeAd): MediatedNativeAdAssets {
        return MediatedNativeAdAssets.Builder()
            .setBody(nativeAd.body)
            .setCallToAction(nativeAd.callToAction)
            .setDomain(getDomain(nativeAd))
            .setIcon(getIcon(nativeAd.icon))
            .setImage(getImage(nativeAd.images))
            .setMedia(getMedia(nativeAd))
            .setPrice(nativeAd.price)
            .setRating(getStarRating(nativeAd))
            .setTitle(nativeAd.headline.toString())
            .build()
    }

    private fun getDomain(nativeAd: NativeAd): String? {
        // The store name wins, and the advertiser is used only when the store is null.
        return nativeAd.store ?: nativeAd.advertiser
    }

    private fun getIcon(icon: Image?): MediatedNativeAdImage? {
        return icon?.let { getNativeAdImage(it) }
    }

    private fun getImage(images: List<Image?>?): MediatedNativeAdImage? {
        // Only the first image is used; a null list, an empty list or a null first entry gives no
        // image.
        val image = images?.firstOrNull() ?: return null
        return getNativeAdImage(image)
    }

    private fun getMedia(nativeAd: NativeAd): MediatedNativeAdMedia? {
        val mediaContent: MediaContent = nativeAd.mediaContent ?: return null

        // Media that is not video gives no media asset; for video, the aspect ratio is carried
        // over.
        return if (mediaContent.hasVideoContent()) {
            val aspectRatio = mediaContent.aspectRatio

            MediatedNativeAdMedia.Builder(aspectRatio).build()
        } else {
            null
        }
    }

    private fun getNativeAdImage(image: Image): MediatedNativeAdImage? {
        val url = image.uri?.toString()
        val drawable = image.drawable

        // An image needs both a drawable and a non-empty URI, otherwise it is dropped entirely.
        if (drawable == null || url.isNullOrEmpty()) {
            return null
        }

        return MediatedNativeAdImage.Builder(url)
            .apply {
                // The size comes from the drawable's intrinsic dimensions, which are -1 when it
                // has none.
                setWidth(drawable.intrinsicWidth)
                setHeight(drawable.intrinsicHeight)
                setDrawable(drawable)
            }
            .build()
    }

    private fun getStarRating(nativeAd: NativeAd): String? {
        // A rating of 0.0, matched by INVALID_RATING, is treated like a missing one, while 4.5
        // becomes "4.5".
        return when (val starRating = nativeAd.starRating) {
            INVALID_RATING -> null
            null -> null
            else -> starRating.toString()
        }
    }
}
