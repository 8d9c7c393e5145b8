/*
 * Status names are plain string constants rather than an enum, so values are compared as strings.
 */
package com.renlania.gateway.api

object StatusValues {
    const val SENDING = "sending"
    const val SENT = "sent"
    const val DELIVERED = "delivered"
    const val FAILED = "failed"
    const val DELIVERY_FAILED = "delivery_failed"
    const val UNKNOWN = "unknown"
}
