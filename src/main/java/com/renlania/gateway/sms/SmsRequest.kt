/*
 * Immutable input to SmsSender.submit: one attempt's recipient, text parts and subscription.
 */
package com.renlania.gateway.sms

data class SmsRequest(
    val jobId: String,
    val attemptId: String,
    val recipient: String,
    val parts: List<String>,
    val subscriptionId: Int,
)
