/*
 * Immutable snapshot of everything the dashboard shows; its defaults are shown until the first
 * combined update, which sets loading to false.
 */
package com.renlania.gateway.ui.dashboard

import com.renlania.gateway.gateway.GatewayStatus
import com.renlania.gateway.settings.GatewaySettings

data class DashboardUi(
    val loading: Boolean = true,
    val status: GatewayStatus = GatewayStatus(),
    val settings: GatewaySettings = GatewaySettings(),
    val online: Boolean = true,
    val device: DeviceStatus = DeviceStatus(),
    val stats: QueueStats = QueueStats(),
)
