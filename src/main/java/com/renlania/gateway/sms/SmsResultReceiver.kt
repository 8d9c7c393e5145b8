package com.renlania.gateway.sms

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsMessage

import com.renlania.gateway.GatewayApp
import com.renlania.gateway.core.SafeLog

import kotlinx.coroutines.launch

/**
 * Records the system's sent and delivery callbacks for each SMS part in the repository. The
 * attempt id and the part index travel in the intent's data path as `<attemptId>/<partIndex>`.
 */
class SmsResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val pathSegments = intent.data?.pathSegments
        // Broadcasts without both path segments cannot be matched to a part, so they are dropped.
        if (pathSegments == null || pathSegments.size < 2) return
        val attemptId = pathSegments[0]
        val partIndex = pathSegments[1].toIntOrNull() ?: return

        val action = intent.action ?: return
        // Captured before goAsync and the coroutine, so the value recorded is the one this
        // broadcast delivered.
        val resultCode = resultCode
        val delivered = if (action == ACTION_DELIVERED) deliveryOutcome(intent, resultCode) else null

        // A null outcome is a report that is still pending; it settles nothing yet.
        if (action == ACTION_DELIVERED && delivered == null) return

        // Without the app's graph there is nowhere to record the result, so the broadcast is
        // ignored.
        val graph = (context.applicationContext as? GatewayApp)?.graph ?: return
        // Keeps the broadcast alive until the coroutine finishes; finish must run on every path,
        // hence the finally.
        val pending = goAsync()
        graph.appScope.launch {
            try {
                val sink = graph.realEnvironment.repository
                when (action) {
                    ACTION_SENT -> sink.onPartSent(attemptId, partIndex, resultCode)
                    // Reaching this branch means the outcome is non-null, so the comparison yields
                    // the settled result.
                    ACTION_DELIVERED -> sink.onPartDelivered(attemptId, partIndex, delivered == true)
                }
            } catch (e: Exception) {
                // Class name only, never the message.
                SafeLog.w("Could not record an SMS result (${e.javaClass.simpleName})")
            } finally {
                pending.finish()
            }
        }
    }

    /**
     * Reads the status of the delivery report PDU:
     *
     *  - 3GPP2 uses the error class in bits 24-25: no error means delivered, a temporary error
     *    means still pending, anything else failed.
     *  - 3GPP uses `TP-Status`: below 0x20 means delivered, 0x20..0x3F means still pending, the
     *    rest failed.
     *
     * Without a readable status the broadcast's result code decides.
     *
     * @return true when delivered, false when failed, null while still pending.
     */
    private fun deliveryOutcome(intent: Intent, resultCode: Int): Boolean? {
        val pdu = intent.getByteArrayExtra("pdu")
        if (pdu != null) {
            val format = intent.getStringExtra("format")
            val status = runCatching {
                SmsMessage.createFromPdu(pdu, format)?.status
            }.getOrNull()
            if (status != null) {
                return if (format == "3gpp2") {
                    // Example: status 0x02000000 gives error class 2, a temporary error, so the
                    // report stays pending.
                    when ((status shr 24) and 0b11) {
                        0 -> true
                        2 -> null
                        else -> false
                    }
                } else {
                    when {
                        // Zero is covered by the final below-0x20 branch too; the pending range
                        // must be tested before it.
                        status == 0 -> true
                        status in 0x20..0x3F -> null
                        status < 0x20 -> true
                        else -> false
                    }
                }
            }
        }
        // No readable status: fall back to the broadcast's result code.
        return resultCode == Activity.RESULT_OK
    }

    companion object {
        const val ACTION_DELIVERED = "com.renlania.gateway.action.SMS_DELIVERED"
        const val ACTION_SENT = "com.renlania.gateway.action.SMS_SENT"
        const val SCHEME = "smsgateway"
    }
}
