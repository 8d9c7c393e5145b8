/*
 * Bundles GatewaySettings, the enabled flag and SettingsLocal into one snapshot; the default
 * instance starts with loading true and default settings.
 */
package com.renlania.gateway.ui.settings

import com.renlania.gateway.settings.GatewaySettings

data class SettingsUi(
    val loading: Boolean = true,
    val settings: GatewaySettings = GatewaySettings(),
    val gatewayEnabled: Boolean = false,
    val local: SettingsLocal = SettingsLocal(),
)
