package com.renlania.gateway.sms

/**
 * Result of enumerating active SIMs.
 *
 * [NeedsPermission] means READ_PHONE_STATE is missing, so the SIMs could not be listed.
 */
sealed interface SimListResult {
    /** Active SIMs. Empty means none were reported or SubscriptionManager was unavailable. */
    data class Available(val sims: List<SimInfo>) : SimListResult

    /**
     * Callers treat this as unknown rather than as no SIMs.
     */
    data object NeedsPermission : SimListResult
}
