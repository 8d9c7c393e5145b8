package com.renlania.gateway.sms

/** Records the per-part results the receiver reports back. */
interface SmsResultSink {
    /**
     * resultCode is the raw broadcast result code for that part's sent callback.
     */
    suspend fun onPartSent(attemptId: String, partIndex: Int, resultCode: Int)
    suspend fun onPartDelivered(attemptId: String, partIndex: Int, delivered: Boolean)
}
