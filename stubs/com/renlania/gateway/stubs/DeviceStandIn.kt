// The device stand-ins, used by the host harness and the tests: what a phone that can send SMS
// reports under Robolectric, so DeviceTelephony's checks pass. SMS telephony features, SEND_SMS and
// READ_PHONE_STATE granted, one ready SIM (subscription 1, default for SMS), SMS capable; also the
// keystore stand-in (AndroidKeyStoreStandIn) and a reset radio (RadioStandIn).
package com.renlania.gateway.stubs

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager

object DeviceStandIn {

    /** Call at the start of a run or test, before the app sends or touches the keystore. */
    @JvmStatic
    fun install(app: Application = RuntimeEnvironment.getApplication()) {
        AndroidKeyStoreStandIn.install()
        RadioStandIn.reset()
        shadowOf(app.packageManager).apply {
            setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
            setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
        }
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).apply {
            setSimState(TelephonyManager.SIM_STATE_READY)
            setIsSmsCapable(true)
            setPhoneCount(1)
            setActiveModemCount(1)
        }
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                .setId(1).setSimSlotIndex(0).setDisplayName("Stand-in SIM").setCarrierName("Stand-in carrier")
                .buildSubscriptionInfo(),
        )
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1)
    }
}
