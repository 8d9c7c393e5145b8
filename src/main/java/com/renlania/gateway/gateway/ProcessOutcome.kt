package com.renlania.gateway.gateway

import com.renlania.gateway.api.ApiError
import com.renlania.gateway.sms.SmsBlocker

/** What happened to one job. */
sealed interface ProcessOutcome {
    /**
     * No job was available to process.
     */
    data object Idle : ProcessOutcome

    /** Sending was halted by [blocker]. */
    data class Halted(val blocker: SmsBlocker) : ProcessOutcome

    /** Processing was blocked by an API [error]. */
    data class Blocked(val error: ApiError) : ProcessOutcome
}
