/*
 * Stands in for the platform SMS sender. It splits text by character count, and after submit it
 * reports per-part sent and delivery results to the sink from a coroutine in the given scope, with
 * outcomes chosen by the job's scenario tag.
 */
package com.renlania.gateway.mock

import android.telephony.SmsManager
import com.renlania.gateway.sms.SmsBlocker
import com.renlania.gateway.sms.SmsErrors
import com.renlania.gateway.sms.SmsRequest
import com.renlania.gateway.sms.SmsResultSink
import com.renlania.gateway.sms.SmsSender
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Simulated platform: per-part delays and the outcome encoded in the job's
 * [MockScenario].
 */
class MockSmsSender(
    private val sink: SmsResultSink,
    private val scope: CoroutineScope,
    private val partDelayMs: Long = 400L,
    private val deliveryDelayMs: Long = 1500L,
) : SmsSender {
    override fun blocker(subscriptionId: Int): SmsBlocker? = null

    /**
     * A 200-character ASCII message exceeds 160 and is cut into parts of 153 and 47 characters;
     * any non-ASCII text uses 70 and 67 instead.
     */
    override fun divide(message: String): List<String> {
        val gsm = message.all { it.code <= 0x7F }
        val single = if (gsm) 160 else 70
        val multi = if (gsm) 153 else 67
        return if (message.length <= single) listOf(message) else message.chunked(multi)
    }

    override suspend fun submit(request: SmsRequest) {
        val scenario = MockScenario.fromJobId(request.jobId)
        // Returns without launching anything, so the sink gets no callback for this job.
        if (scenario == MockScenario.NO_CALLBACK) return

        // submit returns at once; each part's sent result arrives after a further partDelayMs.
        // Empty parts produce no callbacks.
        scope.launch {
            val lastPart = request.parts.lastIndex
            request.parts.indices.forEach { index ->
                delay(partDelayMs)
                val sent = when {
                    scenario == MockScenario.NO_SERVICE -> SmsManager.RESULT_ERROR_NO_SERVICE
                    scenario == MockScenario.PARTIAL && index == lastPart -> SmsManager.RESULT_ERROR_GENERIC_FAILURE
                    else -> SmsErrors.RESULT_OK
                }
                sink.onPartSent(request.attemptId, index, sent)
            }
            // Both failing scenarios stop here, so they get no delivery reports.
            if (scenario == MockScenario.NO_SERVICE || scenario == MockScenario.PARTIAL) return@launch
            delay(deliveryDelayMs)
            // All parts report delivery together after deliveryDelayMs, and UNDELIVERED reports
            // false for each of them.
            request.parts.indices.forEach { index ->
                sink.onPartDelivered(request.attemptId, index, scenario != MockScenario.UNDELIVERED)
            }
        }
    }
}
