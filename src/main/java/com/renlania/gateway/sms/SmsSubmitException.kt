/*
 * Declared as thrown by SmsSender.submit; carries a code alongside its message.
 */
package com.renlania.gateway.sms

class SmsSubmitException(
    val code: String,
    override val message: String,
) : Exception(message)
