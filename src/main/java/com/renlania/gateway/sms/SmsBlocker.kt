package com.renlania.gateway.sms

/** A condition that stops any send, with a code from [SmsErrors] and a message for the user. */
data class SmsBlocker(val code: String, val message: String)
