/*
 * Merges gateway status, settings, connectivity, device capabilities and queue statistics into one
 * dashboard StateFlow, and passes start, stop and error-dismiss actions to the shared controller.
 * Queue statistics follow the current environment. Device state is read at construction and on
 * refreshDevice.
 */
package com.renlania.gateway.ui.dashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renlania.gateway.GatewayApp
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@OptIn(ExperimentalCoroutinesApi::class)
class DashboardViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast requires the Application to be GatewayApp; graph supplies every dependency used
     * below.
     */
    private val graph = (application as GatewayApp).graph

    private val device = MutableStateFlow(readDevice())

    /**
     * flatMapLatest drops the old environment's queries when it changes, so figures never mix
     * environments; state rows become a map and activity is capped at 25 entries.
     */
    private val stats = graph.currentEnvironment.flatMapLatest { environment ->
        combine(
            environment.repository.observeStateCounts(),
            environment.repository.observePendingOutboxCount(),
            environment.repository.observeActivity(25),
        ) { counts, pending, activity ->
            QueueStats(
                counts = counts.associate { it.state to it.count },
                pendingSync = pending,
                activity = activity,
            )
        }
    }

    /**
     * Emits only after all five sources have emitted once, and stops collecting five seconds after
     * the last subscriber leaves.
     */
    val ui: StateFlow<DashboardUi> = combine(
        graph.controller.status,
        graph.settings.settings,
        graph.connectivity.online,
        device,
        stats,
    ) { status, settings, online, deviceStatus, queueStats ->
        DashboardUi(
            loading = false,
            status = status,
            settings = settings,
            online = online,
            device = deviceStatus,
            stats = queueStats,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), DashboardUi())

    /** Re-reads SIM / permission state and stops a live gateway if the SMS permission is gone. */
    fun refreshDevice() {
        device.value = readDevice()
        val permissionRevoked = !device.value.hasSmsPermission
        val isRunning = graph.controller.status.value.enabled
        // Reads settings from the cached ui value, which holds default settings if nothing has
        // collected it yet.
        val isLiveMode = !ui.value.settings.mockMode
        if (permissionRevoked && isRunning && isLiveMode) {
            graph.controller.stop("Gateway stopped: SMS permission was revoked.")
        }
    }

    fun start() {
        // start suspends, so it runs in viewModelScope and is cancelled when the view model is
        // cleared.
        viewModelScope.launch { graph.controller.start() }
    }

    fun stop() {
        graph.controller.stop()
    }

    fun dismissError() = graph.controller.clearError()

    private fun readDevice() = DeviceStatus(
        supportsSms = graph.telephony.supportsSms(),
        hasSmsPermission = graph.telephony.hasSendPermission(),
        multiSim = graph.telephony.isMultiSim(),
    )
}
