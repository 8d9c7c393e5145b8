// A stand-in for the phone's radio, used by the host harness and the tests: a Robolectric shadow of
// SmsManager (@Config(shadows = [RadioStandIn::class])). Each send is recorded, then, as Android
// would, every part's sent PendingIntent fires with sentResultCode (RESULT_OK unless a run asks for
// an error code) and, when that was RESULT_OK, its delivery PendingIntent with deliveryResultCode.
// Both go out as ordered broadcasts with that initial code, since ShadowPendingIntent.send drops
// the code for broadcasts; SmsResultReceiver reads it as its resultCode. It also answers
// getSubscriptionId, so SmsManager.divideMessage splits as on a phone.
package com.renlania.gateway.stubs

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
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

        /**
         * Callbacks waiting to go out, on the main thread only. As on Android, a manifest receiver
         * gets one broadcast at a time: the next goes once the last one finished (goAsync included).
         * This also keeps Robolectric, which reuses one receiver instance, from handing a broadcast
         * the result code of another.
         */
        private val callbacks = ArrayDeque<Pair<PendingIntent, Int>>()
        private var busy = false

        private fun next() {
            val (pendingIntent, code) = callbacks.removeFirstOrNull() ?: run { busy = false; return }
            busy = true
            val shadow = shadowOf(pendingIntent)
            val done = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) = next()
            }
            shadow.savedContext.sendOrderedBroadcast(
                Intent(shadow.savedIntent), null, done, Handler(Looper.getMainLooper()), code, null, null)
        }

        /** Back to the defaults with no submissions (DeviceStandIn.install() calls it). */
        fun reset() {
            callbacks.clear()
            busy = false
            sentResultCode = Activity.RESULT_OK
            deliveryResultCode = Activity.RESULT_OK
            sentDelayMs = 300
            deliveryDelayMs = 1_500
            submissions.clear()
        }
    }

    @RealObject
    private lateinit var realManager: SmsManager

    /** The modem's answer, without which divideMessage throws "Sms is not supported". */
    @Implementation
    fun getSubscriptionId(): Int {
        val id: Int = ReflectionHelpers.getField(realManager, "mSubId")
        // Int.MAX_VALUE is SubscriptionManager.DEFAULT_SUBSCRIPTION_ID, the default SMS SIM.
        return if (id == Int.MAX_VALUE) SubscriptionManager.getDefaultSmsSubscriptionId() else id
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
        // Every part's sent callback gets the same code after one fixed delay, whereas a phone
        // reports each part on its own and the codes can differ.
        main.postDelayed({ sent.forEach { fire(it, sentCode) } }, sentDelayMs)
        if (sentCode == Activity.RESULT_OK && deliveryCode != null) {
            // All delivery callbacks fire together after a fixed delay, whereas a phone reports
            // each part when the network does.
            main.postDelayed({ delivered.forEach { fire(it, deliveryCode) } }, sentDelayMs + deliveryDelayMs)
        }
    }

    private fun fire(pendingIntent: PendingIntent?, code: Int) {
        if (pendingIntent != null) callbacks.add(pendingIntent to code)
        if (!busy) next()
    }
}
