/*
 * Builds Yandex AdRequestError values for the adapters. It maps AdMob integer error codes through
 * a fixed table, or wraps a free-text message with error code 1 or 2.
 */
package com.yandex.mobile.ads.mediation.base

import com.yandex.mobile.ads.common.AdRequestError

internal class AdMobAdapterErrorConverter {

    /**
     * A null code or one missing from ERRORS, such as 7, falls back to code 1 with "Internal
     * error". AdMob code 3, for example, yields code 4 with "No fill".
     */
    fun convertAdMobErrorCode(adMobErrorCode: Int?): AdRequestError = ERRORS[adMobErrorCode] ?: convertToInternalError(MESSAGE_INTERNAL_ERROR)

    /**
     * Uses the same code 2 that ERRORS gives AdMob code 1, but keeps the caller's message.
     */
    fun convertToRequestError(errorMessage: String?): AdRequestError = AdRequestError(2, errorMessage)

    fun convertToInternalError(errorMessage: String?): AdRequestError = AdRequestError(1, errorMessage)

    companion object {

        private const val MESSAGE_INTERNAL_ERROR = "Internal error"
        private const val MESSAGE_INVALID_REQUEST = "Invalid request"
        private const val MESSAGE_NETWORK_ERROR = "Network error"
        private const val MESSAGE_NO_FILL = "No fill"

        // AdMob error codes mapped to Yandex request errors
        private val ERRORS = mapOf(
            0 to AdRequestError(1, MESSAGE_INTERNAL_ERROR),
            1 to AdRequestError(2, MESSAGE_INVALID_REQUEST),
            2 to AdRequestError(3, MESSAGE_NETWORK_ERROR),
            3 to AdRequestError(4, MESSAGE_NO_FILL),
        )

        const val MESSAGE_FAILED_TO_LOAD_AD = "Failed to load ad"
        const val MESSAGE_INVALID_AD_REQUEST_PARAMETERS = "Invalid ad request parameters"
    }
}
