/*
 * Feeds delivery-report broadcasts to SmsResultReceiver for attempts set up directly in the real
 * environment's repository, then checks how each job settles. Each job first goes through
 * attempt(), which leaves its single part sent. deliveryReport sends an ordered broadcast carrying
 * a result code and, optionally, a PDU with its format. assertSettled waits until the job has two
 * outbox events, then checks its state and statuses. The GSM and CDMA builders let the status
 * inside a PDU be set against the result code.
 */
package com.renlania.gateway.sms

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.telephony.SmsManager
import com.renlania.gateway.data.db.MessageState
import com.renlania.gateway.gateway.Host
import com.renlania.gateway.gateway.attempt
import com.renlania.gateway.gateway.events
import com.renlania.gateway.gateway.message
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Delivery reports reach the repository through the manifest's receiver, as the radio sends them. */
@RunWith(RobolectricTestRunner::class)
class SmsResultReceiverTest {
    /**
     * Resolved anew on each use, through the graph of the current application.
     */
    private val repository get() = Host.graph.realEnvironment.repository

    @After
    fun tearDown() = Host.shutDown()

    /** A minimal 3GPP SMS-STATUS-REPORT (TS 23.040 9.2.2.3) with TP-Status [status]. */
    private fun gsmReport(status: Int): ByteArray {
        val timestamp = byteArrayOf(0x52, 0x10, 0x21, 0x01, 0x00, 0x00, 0x00) // 25-01-12 10:00:00 +0
        // No SMSC, TP-MTI 10 (status report), TP-MR 1, recipient "1234" (4 digits, type 0x81).
        return byteArrayOf(0x00, 0x02, 0x01, 0x04, 0x81.toByte(), 0x21, 0x43) + timestamp + timestamp +
            status.toByte()
    }

    /** A 3GPP2 delivery acknowledgement (C.S0015-B) with the error class and status of [statusByte]. */
    private fun cdmaReport(statusByte: Int): ByteArray {
        val bearer = byteArrayOf(
            0x00, 0x03, 0x40, 0x00, 0x10, // message identifier: type 4 (delivery ack), id 1
            0x14, 0x01, statusByte.toByte(), // message status: error class (2 bits), status (6 bits)
        )
        // The CDMA PDU is written field by field, with writeInt emitting four big-endian bytes.
        // The bearer data comes last, preceded by its length.
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply {
            writeInt(0); writeInt(0x1002); writeInt(0) // point-to-point, WMT teleservice, category
            write(byteArrayOf(0, 0, 0, 0)); writeByte(4); write("1234".toByteArray()) // address
            writeInt(0); write(byteArrayOf(0, 0, 0)) // bearer reply, cause codes
            writeInt(bearer.size); write(bearer)
        }
        return out.toByteArray()
    }

    /**
     * The data URI carries the attempt id and part index 0, the only part an attempt() with
     * default parts creates. The broadcast is addressed to the receiver class explicitly.
     */
    private fun deliveryReport(attemptId: String, resultCode: Int, pdu: ByteArray? = null, format: String = "3gpp") {
        val intent = Intent(
            SmsResultReceiver.ACTION_DELIVERED,
            Uri.parse("smsgateway://delivered/$attemptId/0"),
            Host.app,
            SmsResultReceiver::class.java,
        )
        if (pdu != null) intent.putExtra("pdu", pdu).putExtra("format", format)
        // The result code is passed as the ordered broadcast's initial code, so the receiver sees
        // it as its result code. pump then lets the main looper run the receiver.
        Host.app.sendOrderedBroadcast(intent, null, null, null, resultCode, null, null)
        Host.pump()
    }

    private fun assertSettled(jobId: String, state: MessageState, lastStatus: String) {
        // Two events mean the job has settled: the sent one from attempt() plus one delivery
        // report. Because the status list is compared exactly, a pending report must not have
        // added a third.
        Host.eventually("$jobId reported $lastStatus") { repository.events(jobId).size == 2 }
        val message = Host.run { repository.message(jobId) }!!.message
        assertEquals(jobId, state, message.state)
        assertEquals(jobId, listOf("sent", lastStatus), Host.run { repository.events(jobId) }.map { it.status })
    }

    @Test
    fun `a status report decides delivery over the result code and a pending one settles nothing`() {
        val cases = listOf(
            // job, PDU format, a pending report then the final one
            Triple("gsm-delivered", "3gpp", listOf(gsmReport(0x20), gsmReport(0x00))),
            Triple("gsm-failed", "3gpp", listOf(gsmReport(0x21), gsmReport(0x41))),
            Triple("cdma-delivered", "3gpp2", listOf(cdmaReport(0x80), cdmaReport(0x02))),
            Triple("cdma-failed", "3gpp2", listOf(cdmaReport(0x84), cdmaReport(0xC4))),
        )
        // All four jobs are set up and sent their reports before any is checked.
        for ((jobId, format, reports) in cases) {
            val attemptId = Host.run { repository.attempt(jobId) }
            val delivered = jobId.endsWith("delivered")
            // Each report carries the result code that contradicts its status.
            val contrary = if (delivered) SmsManager.RESULT_ERROR_GENERIC_FAILURE else Activity.RESULT_OK
            // Both reports of a pair carry the same contrary code. Only the second may settle the
            // job.
            reports.forEach { deliveryReport(attemptId, contrary, it, format) }
        }
        assertSettled("gsm-delivered", MessageState.DELIVERED, "delivered")
        // A failed delivery leaves the message SENT rather than FAILED, with a delivery_failed
        // report.
        assertSettled("gsm-failed", MessageState.SENT, "delivery_failed")
        assertSettled("cdma-delivered", MessageState.DELIVERED, "delivered")
        assertSettled("cdma-failed", MessageState.SENT, "delivery_failed")
    }

    @Test
    fun `without a readable status the result code decides`() {
        val ok = Host.run { repository.attempt("code-ok") }
        val error = Host.run { repository.attempt("code-error") }
        // This PDU is too short to hold a status and is sent under the default 3gpp format, so
        // RESULT_OK must decide.
        deliveryReport(ok, Activity.RESULT_OK, pdu = byteArrayOf(0x07, 0x01))
        // With no PDU at all, the generic failure code leaves the job SENT with delivery_failed.
        deliveryReport(error, SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        assertSettled("code-ok", MessageState.DELIVERED, "delivered")
        assertSettled("code-error", MessageState.SENT, "delivery_failed")
    }
}
