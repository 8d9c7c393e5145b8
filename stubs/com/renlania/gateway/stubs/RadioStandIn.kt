// A stand-in for the phone's radio, used by the host harness and the tests: a Robolectric shadow of
// SmsManager (@Config(shadows = [RadioStandIn::class])). Each send is recorded, then, as Android
// would, every part's sent PendingIntent fires with sentResultCode (RESULT_OK unless a run asks for
// an error code) and, when that was RESULT_OK, its delivery PendingIntent with deliveryResultCode.
// Both go out as ordered broadcasts with that initial code, since ShadowPendingIntent.send drops
// the code for broadcasts; SmsResultReceiver reads it as its resultCode.
package com.renlania.gateway.stubs

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.telephony.SmsManager
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager

@Implements(SmsManager::class)
class RadioStandIn : ShadowSmsManager() {

    /** One message handed to SmsManager: one part for sendTextMessage, several for multipart. */
    data class Submission(val to: String, val parts: List<String>)

    companion object {
        /** Result code of every part's sent callback (Activity.RESULT_OK or SmsManager.RESULT_ERROR_*). */
        @Volatile @JvmStatic var sentResultCode: Int = Activity.RESULT_OK

        /** Result code of every delivery callback; null sends no delivery report at all. */
        @Volatile @JvmStatic var deliveryResultCode: Int? = Activity.RESULT_OK

        /** When the callbacks fire after the send, in main-looper time. */
        @Volatile @JvmStatic var sentDelayMs: Long = 300
        @Volatile @JvmStatic var deliveryDelayMs: Long = 1_500

        /** Every send so far, in order. */
        @JvmStatic val submissions: MutableList<Submission> = CopyOnWriteArrayList()

        /** Back to the defaults with no submissions (DeviceStandIn.install() calls it). */
        @JvmStatic fun reset() {
            sentResultCode = Activity.RESULT_OK
            deliveryResultCode = Activity.RESULT_OK
            sentDelayMs = 300
            deliveryDelayMs = 1_500
            submissions.clear()
        }
    }

    @Implementation
    override fun sendTextMessage(
        destinationAddress: String?, scAddress: String?, text: String?,
        sentIntent: PendingIntent?, deliveryIntent: PendingIntent?,
    ) {
        super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent)
        transmit(destinationAddress.orEmpty(), listOf(text.orEmpty()), listOf(sentIntent), listOf(deliveryIntent))
    }

    @Implementation
    override fun sendMultipartTextMessage(
        destinationAddress: String?, scAddress: String?, parts: ArrayList<String>?,
        sentIntents: ArrayList<PendingIntent>?, deliveryIntents: ArrayList<PendingIntent>?,
    ) {
        super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents)
        transmit(destinationAddress.orEmpty(), parts.orEmpty(), sentIntents.orEmpty(), deliveryIntents.orEmpty())
    }

    private fun transmit(to: String, parts: List<String>, sent: List<PendingIntent?>, delivered: List<PendingIntent?>) {
        submissions += Submission(to, parts.toList())
        val sentCode = sentResultCode
        val deliveryCode = deliveryResultCode
        println("[radio] send to $to, ${parts.size} part(s); sent code $sentCode, delivery code $deliveryCode")
        val main = Handler(Looper.getMainLooper())
        main.postDelayed({ sent.forEach { fire(it, sentCode) } }, sentDelayMs)
        if (sentCode == Activity.RESULT_OK && deliveryCode != null) {
            main.postDelayed({ delivered.forEach { fire(it, deliveryCode) } }, sentDelayMs + deliveryDelayMs)
        }
    }

    private fun fire(pendingIntent: PendingIntent?, code: Int) {
        val shadow = shadowOf(pendingIntent ?: return)
        shadow.savedContext.sendOrderedBroadcast(Intent(shadow.savedIntent), null, null, null, code, null, null)
    }
}
