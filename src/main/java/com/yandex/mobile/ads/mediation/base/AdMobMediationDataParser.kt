/*
 * Reads typed mediation settings from two maps. Local extras hold caller-supplied objects and are
 * read with safe casts. Server extras hold strings, which are parsed to ints or looked up in fixed
 * tables. Every getter is independent and reads on demand, so the order of calls does not matter.
 * Missing or malformed entries give null or a fixed default rather than an exception.
 */
package com.yandex.mobile.ads.mediation.base

import android.location.Location
import android.view.Gravity

internal class AdMobMediationDataParser(
    private val localExtras: Map<String, Any>,
    private val serverExtras: Map<String, String?>
) {

    /**
     * The safe cast yields null both when the key is absent and when the value has another type,
     * so a String "true" also gives null.
     */
    fun parseAgeRestrictedUser(): Boolean? =
        localExtras[AGE_RESTRICTED_USER] as? Boolean

    fun parseLocation(): Location? =
        localExtras[LOCATION] as? Location

    fun parseKeywords(): List<String>? =
        localExtras[CONTEXT_TAGS] as? List<String>

    fun parseContentUrl(): String? =
        localExtras[CONTENT_URL] as? String

    fun parseLocalAdWidth(): Int? =
        localExtras[AD_WIDTH] as? Int

    fun parseLocalAdHeight(): Int? =
        localExtras[AD_HEIGHT] as? Int

    fun parseUserConsent(): Boolean? =
        localExtras[USER_CONSENT] as? Boolean

    /**
     * The width comes from the same "width" key as the local read, but here it is a string. "320"
     * gives 320, while a missing entry or text such as "abc" gives null because the parse
     * exception is caught.
     */
    @Suppress("TooGenericExceptionCaught", "SwallowedException")
    fun parseServerAdWidth(): Int? {
        try {
            return serverExtras[AD_WIDTH]?.toInt()
        } catch (e: Exception) {
            return null
        }
    }

    @Suppress("TooGenericExceptionCaught", "SwallowedException")
    fun parseServerAdHeight(): Int? {
        try {
            return serverExtras[AD_HEIGHT]?.toInt()
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Returned as stored, so an empty or blank id passes through unchanged.
     */
    fun parseAdUnitId(): String? =
        serverExtras[AD_UNIT_ID]

    /**
     * Uses the same "ad_choices" value as the placement getter, so both stay in step. "top_left"
     * gives TOP|LEFT here and 0 there. A missing or unknown value gives TOP|RIGHT and 1.
     */
    fun parseAdChoicesGravity(): Int =
        AD_CHOICES_GRAVITIES[serverExtras[AD_CHOICES]] ?: DEFAULT_AD_CHOICES_GRAVITY

    fun parseAdChoicesPlacement(): Int =
        AD_CHOICES_POSITIONS[serverExtras[AD_CHOICES]] ?: DEFAULT_AD_CHOICES_POSITION

    /**
     * Any string outside the four known names, or no entry, gives 0, which appears in no entry of
     * the table.
     */
    fun parseMediaAspectRatio(): Int =
        MEDIA_ASPECT_RATIO_VALUES[serverExtras[MEDIA_ASPECT_RATIO]] ?: DEFAULT_MEDIA_ASPECT_RATIO

    /**
     * Any value type is accepted and turned into text, so an Int 25 becomes "25".
     */
    fun parseAge(): String? =
        localExtras[AGE]?.toString()

    companion object {
        private const val AD_CHOICES = "ad_choices"
        private const val AD_HEIGHT = "height"
        private const val AD_UNIT_ID = "ad_unit_id"
        private const val AD_WIDTH = "width"
        private const val AGE_RESTRICTED_USER = "age_restricted_user"
        private const val AGE = "age"
        private const val CONTENT_URL = "admob_content_url"
        private const val CONTEXT_TAGS = "context_tags"
        private const val LOCATION = "location"
        private const val MEDIA_ASPECT_RATIO = "media_aspect_ratio"
        private const val USER_CONSENT = "user_consent"

        private const val ANY = "any"
        private const val LANDSCAPE = "landscape"
        private const val PORTRAIT = "portrait"
        private const val SQUARE = "square"

        private const val TOP_RIGHT = "top_right"
        private const val TOP_LEFT = "top_left"
        private const val BOTTOM_RIGHT = "bottom_right"
        private const val BOTTOM_LEFT = "bottom_left"

        // Keys must match the server strings exactly, case included.
        private val AD_CHOICES_POSITIONS = mapOf(
            TOP_RIGHT to 1,
            TOP_LEFT to 0,
            BOTTOM_RIGHT to 2,
            BOTTOM_LEFT to 3
        )

        private val AD_CHOICES_GRAVITIES = mapOf(
            TOP_RIGHT to (Gravity.TOP or Gravity.RIGHT),
            TOP_LEFT to (Gravity.TOP or Gravity.LEFT),
            BOTTOM_RIGHT to (Gravity.BOTTOM or Gravity.RIGHT),
            BOTTOM_LEFT to (Gravity.BOTTOM or Gravity.LEFT)
        )

        private val MEDIA_ASPECT_RATIO_VALUES = mapOf(
            ANY to 1,
            LANDSCAPE to 2,
            PORTRAIT to 3,
            SQUARE to 4
        )

        private const val DEFAULT_AD_CHOICES_POSITION = 1
        private const val DEFAULT_MEDIA_ASPECT_RATIO = 0
        private const val DEFAULT_AD_CHOICES_GRAVITY = Gravity.TOP or Gravity.RIGHT
    }
}
