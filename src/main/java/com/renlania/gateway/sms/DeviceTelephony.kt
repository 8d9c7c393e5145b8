package com.renlania.gateway.sms

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat

/**
 * Thin device-state reads behind the SMS gates.
 *
 * Platform calls that throw fall back to a fixed default answer per method.
 */
class DeviceTelephony(context: Context) {
    /**
     * Application context, so reads never hold on to a short-lived caller context.
     */
    private val context: Context = context.applicationContext

    /** True when the device has SMS hardware and does not report itself as SMS incapable. */
    fun supportsSms(): Boolean {
        val pm = context.packageManager
        // From Tiramisu on, messaging support alone is enough; before, only full telephony counts.
        val hardware = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING) ||
                pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
        } else {
            @Suppress("DEPRECATION")
            pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
        }
        // An unreadable isSmsCapable counts as capable, but a missing TelephonyManager means no
        // SMS.
        return hardware && context.getSystemService(TelephonyManager::class.java)
            ?.let { runCatching { it.isSmsCapable }.getOrDefault(true) } ?: false
    }

    fun hasSendPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) ==
            PackageManager.PERMISSION_GRANTED

    fun hasPhoneStatePermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * More than one active modem (R and later) or phone slot counts as multi-SIM; a missing or
     * failing TelephonyManager reads as single SIM.
     */
    fun isMultiSim(): Boolean {
        val tm = context.getSystemService(TelephonyManager::class.java) ?: return false
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) tm.activeModemCount > 1
            else tm.phoneCount > 1
        }.getOrDefault(false)
    }

    /** The system default SMS SIM, or INVALID_SUBSCRIPTION_ID when it cannot be read. */
    fun defaultSmsSubscriptionId(): Int =
        runCatching { SubscriptionManager.getDefaultSmsSubscriptionId() }
            .getOrDefault(SubscriptionManager.INVALID_SUBSCRIPTION_ID)

    /** True when the SIM state reads absent or no TelephonyManager is available;
     * an unreadable SIM state counts as present. */
    fun isSimAbsent(): Boolean {
        // No TelephonyManager counts as absent, which blocks sending.
        val tm = context.getSystemService(TelephonyManager::class.java) ?: return true
        return runCatching {
            tm.simState == TelephonyManager.SIM_STATE_ABSENT
        }.getOrDefault(false)
    }

    /**
     * Active SIMs as reported by SubscriptionManager. [SimListResult.NeedsPermission]
     * when READ_PHONE_STATE is missing.
     */
    fun listSims(): SimListResult {
        // Checked first, since reading subscriptions without READ_PHONE_STATE would fail.
        if (!hasPhoneStatePermission()) return SimListResult.NeedsPermission
        // A missing service reports an empty list, not NeedsPermission.
        val manager = context.getSystemService(SubscriptionManager::class.java)
            ?: return SimListResult.Available(emptyList())
        // A failing or null subscription read also yields an empty list.
        val sims = runCatching { manager.activeSubscriptionInfoList }
            .getOrNull().orEmpty()
            .map { info ->
                val name = info.displayName?.toString()?.takeIf { it.isNotBlank() }
                    ?: info.carrierName?.toString()?.takeIf { it.isNotBlank() }
                    ?: "SIM"
                // The label uses a 1-based slot, e.g. slot 0 named "Work" gives "SIM 1 · Work"; a
                // blank name falls back to the carrier name, then "SIM".
                SimInfo(
                    subscriptionId = info.subscriptionId,
                    slotIndex = info.simSlotIndex,
                    label = "SIM ${info.simSlotIndex + 1} \u00b7 $name",
                )
            }
        return SimListResult.Available(sims)
    }

    /**
     * Throws when the S+ SmsManager service is missing, because of the non-null assertions.
     */
    fun smsManager(subscriptionId: Int): SmsManager =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val base = context.getSystemService(SmsManager::class.java)
            // INVALID_SUBSCRIPTION_ID means the system default SIM.
            if (subscriptionId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) base!!
            else base!!.createForSubscriptionId(subscriptionId)
        } else {
            @Suppress("DEPRECATION")
            if (subscriptionId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) SmsManager.getDefault()
            else SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
        }
}
