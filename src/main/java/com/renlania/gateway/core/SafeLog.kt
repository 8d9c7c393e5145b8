package com.renlania.gateway.core

import android.util.Log
import com.renlania.gateway.BuildConfig

/**
 * Release-safe logging. Any failure of the underlying logger is swallowed.
 */
object SafeLog {
    private const val TAG = "SmsGateway"

    /** Debug-only line; skipped unless BuildConfig.DEBUG. */
    fun d(message: String) {
        // Debug lines are dropped entirely in release builds.
        if (BuildConfig.DEBUG) {
            // Logging failures are swallowed so a logger error never breaks the caller.
            runCatching { Log.d(TAG, message) }
        }
    }

    /** Always-logged warning; caller MUST pass only masked/size-only descriptions. */
    fun w(message: String) {
        // Runs in every build type, so message text must already be masked.
        runCatching { Log.w(TAG, message) }
    }
}
