/*
 * Reports the screen's height and width in density-independent pixels, read from the context's
 * current display metrics.
 */
package com.yandex.mobile.ads.mediation.base

import android.content.Context

import kotlin.math.roundToInt

internal class AppLovinScreenSizeProvider {

    private fun getScreenHeightInPixels(context: Context): Int =
        context.resources.displayMetrics.heightPixels

    private fun getScreenWidthInPixels(context: Context): Int =
        context.resources.displayMetrics.widthPixels

    /**
     * Divides by the density and rounds to the nearest integer. For example, 1080 px at density
     * 2.625 gives 411.43, which becomes 411.
     */
    private fun pixelsToDips(context: Context, pixels: Int): Int =
        (pixels / context.resources.displayMetrics.density).roundToInt()

    fun getScreenHeight(context: Context): Int =
        pixelsToDips(context, getScreenHeightInPixels(context))

    fun getScreenWidth(context: Context): Int =
        pixelsToDips(context, getScreenWidthInPixels(context))
}
