/*
 * Checks whether the device can send an SMS now and hands message parts to Android's SmsManager.
 * blocker runs device and SIM checks through DeviceTelephony and returns the first failure as an
 * SmsBlocker, or null when sending may proceed. divide splits the text into parts, and submit
 * sends them on the request's subscription with a sent and a delivered PendingIntent per part,
 * aimed at SmsResultReceiver. Platform exceptions while starting the send become
 * SmsSubmitException.
 */
package com.renlania.gateway.sms

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.telephony.SubscriptionManager

class AndroidSmsSender(context: Context, private val telephony: DeviceTelephony) : SmsSender {
    /**
     * PendingIntents and system services are built from the application context, not from the
     * context the caller passed in.
     */
    private val context: Context = context.applicationContext

    /**
     * Checks run in a fixed order and the first that fails wins, so a device with no SIM and no
     * SEND_SMS permission reports PERMISSION_DENIED. INVALID_SUBSCRIPTION_ID means the system
     * default SIM.
     */
    override fun blocker(subscriptionId: Int): SmsBlocker? {
        if (!telephony.supportsSms()) {
            return SmsBlocker(SmsErrors.NO_SMS_SUPPORT, "This device cannot send SMS messages.")
        }
        if (!telephony.hasSendPermission()) {
            return SmsBlocker(
                SmsErrors.PERMISSION_DENIED,
                "SMS permission is not granted. Allow it to send messages.",
            )
        }
        if (telephony.isSimAbsent()) {
            return SmsBlocker(SmsErrors.NO_SIM, "No SIM card was detected. Insert a SIM to send messages.")
        }
        if (subscriptionId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            // Sending through the default SIM is ambiguous when several SIMs exist and none is the default.
            if (telephony.isMultiSim() && telephony.defaultSmsSubscriptionId() < 0) {
                return SmsBlocker(
                    SmsErrors.SIM_NOT_SELECTED,
                    "This device has more than one SIM and no default SMS SIM. " +
                        "Choose the sending SIM in Settings.",
                )
            }
        } else {
            when (val sims = telephony.listSims()) {
                is SimListResult.Available -> {
                    // An empty Available list, as when SubscriptionManager is missing, blocks
                    // every explicit subscription id as SIM_UNAVAILABLE.
                    if (sims.sims.none { it.subscriptionId == subscriptionId }) {
                        return SmsBlocker(
                            SmsErrors.SIM_UNAVAILABLE,
                            "The selected SIM is no longer available. " +
                                "Choose the sending SIM again in Settings.",
                        )
                    }
                }
                // Without READ_PHONE_STATE the SIM can't be checked: proceed rather than blocking here.
                SimListResult.NeedsPermission -> Unit
            }
        }
        return null
    }

    /**
     * Splitting always uses the default-SIM SmsManager, whichever SIM will send; if divideMessage
     * returns null, the whole text becomes one part.
     */
    override fun divide(message: String): List<String> =
        telephony.smsManager(SubscriptionManager.INVALID_SUBSCRIPTION_ID)
            .divideMessage(message)
            ?: listOf(message)

    override suspend fun submit(request: SmsRequest) {
        val sent = ArrayList<PendingIntent>(request.parts.size)
        val delivered = ArrayList<PendingIntent>(request.parts.size)
        // The intents are built before the try, so a failure here is not mapped to
        // SmsSubmitException.
        repeat(request.parts.size) { partIndex ->
            sent += pendingIntent(SmsResultReceiver.ACTION_SENT, request.attemptId, partIndex)
            delivered += pendingIntent(SmsResultReceiver.ACTION_DELIVERED, request.attemptId, partIndex)
        }
        try {
            val smsManager = telephony.smsManager(request.subscriptionId)
            // One part goes through sendTextMessage with the first intent pair; more parts use
            // sendMultipartTextMessage, which takes the lists whole.
            if (request.parts.size == 1) {
                smsManager.sendTextMessage(
                    request.recipient, null, request.parts[0], sent[0], delivered[0])
            } else {
                smsManager.sendMultipartTextMessage(
                    request.recipient, null, ArrayList(request.parts), sent, delivered)
            }
        } catch (e: SecurityException) {
            throw SmsSubmitException(
                SmsErrors.PERMISSION_DENIED,
                "Android refused to send because SMS permission is missing.",
            )
        } catch (e: IllegalArgumentException) {
            throw SmsSubmitException("INVALID_ARGUMENTS", "Android rejected the recipient or message text.")
        } catch (e: Exception) {
            // This catch must stay after the two more specific ones, which it would otherwise
            // absorb as SEND_EXCEPTION.
            throw SmsSubmitException(
                SmsErrors.SEND_EXCEPTION,
                "Android could not start sending (${e.javaClass.simpleName}).",
            )
        }
    }

    private fun pendingIntent(action: String, attemptId: String, partIndex: Int): PendingIntent {
        val intent = Intent(context, SmsResultReceiver::class.java).apply {
            this.action = action
            // Unique data per (attempt, part) so the PendingIntents of different parts never collide.
            data = Uri.Builder()
                .scheme(SmsResultReceiver.SCHEME)
                .authority(if (action == SmsResultReceiver.ACTION_SENT) "sent" else "delivered")
                .appendPath(attemptId)
                .appendPath(partIndex.toString())
                .build()
        }
        // Android 12 and later require a PendingIntent to declare its mutability; earlier versions
        // get no extra flag.
        val immutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_IMMUTABLE else 0
        return PendingIntent.getBroadcast(
            context, partIndex, intent, PendingIntent.FLAG_UPDATE_CURRENT or immutable)
    }
}
