/*
 * Holds settings-screen state kept apart from GatewaySettings; every field has a default, so
 * SettingsLocal() is the blank starting state.
 */
package com.renlania.gateway.ui.settings

import com.renlania.gateway.sms.SimListResult

data class SettingsLocal(
    val urlError: String? = null,
    val saved: Boolean = false,
    val test: TestState = TestState.Idle,
    val sims: SimListResult? = null,
    val multiSim: Boolean = false,
)
