package com.renlania.gateway.sms

/**
 * Hands an SMS to the system for transmission on a given subscription.
 */
interface SmsSender {
    /** Splits a body into SMS parts. */
    fun divide(message: String): List<String>

    /**
     * Submits the request's parts. Per-part results arrive later via [SmsResultReceiver].
     */
    @Throws(SmsSubmitException::class)
    suspend fun submit(request: SmsRequest)

    /**
     * What blocks sending on [subscriptionId], or null when nothing does.
     */
    fun blocker(subscriptionId: Int): SmsBlocker?
}
