package com.renlania.gateway.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renlania.gateway.GatewayApp
import com.renlania.gateway.api.ApiResult
import com.renlania.gateway.api.ServerUrl
import com.renlania.gateway.sms.SimInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsViewModel(application: Application) : AndroidViewModel(application) {

    private val graph = (application as GatewayApp).graph

    private val local = MutableStateFlow(
        SettingsLocal(multiSim = graph.telephony.isMultiSim()),
    )

    val ui: StateFlow<SettingsUi> =
        combine(graph.settings.settings, graph.controller.status, local) { settings, status, state ->
            SettingsUi(
                loading = false,
                settings = settings,
                gatewayEnabled = status.enabled,
                local = state,
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), SettingsUi())

    init {
        // The constructor only sets multiSim, so the SIM list is filled here.
        refreshSims()
    }

    /** Reloads the SIM and multi-SIM state from the platform. */
    fun refreshSims() = local.update {
        it.copy(
            sims = graph.telephony.listSims(),
            multiSim = graph.telephony.isMultiSim(),
        )
    }

    fun clearMessages() = local.update {
        it.copy(urlError = null, saved = false, test = TestState.Idle)
    }

    /** Validates and, on success, persists the server URL and (optionally) the token. */
    private suspend fun persist(url: String, token: String): Boolean {
        val result = ServerUrl.validate(url)
        if (result is ServerUrl.Result.Invalid) {
            // Clearing saved hides an earlier success next to the new error.
            local.update { it.copy(urlError = result.reason, saved = false) }
            return false
        }
        graph.settings.setServer(url)
        // A blank token keeps the stored one. Only clearToken removes it.
        if (token.isNotBlank()) graph.settings.setToken(token)
        local.update { it.copy(urlError = null, saved = true) }
        return true
    }

    /** Saves the server URL and (optionally) the token without testing the connection. */
    fun save(url: String, token: String) {
        viewModelScope.launch { persist(url, token) }
    }

    /** Removes the stored API token. */
    fun clearToken() {
        viewModelScope.launch { graph.settings.setToken("") }
    }

    /** Persists the settings (live mode only), then pings the configured or simulated server. */
    fun testConnection(url: String, token: String) {
        viewModelScope.launch {
            val mock = graph.settings.current().mockMode
            // In mock mode nothing is validated or saved, so the typed URL and token are ignored.
            // In live mode an invalid URL stops here, before the state ever shows Running.
            if (!mock && !persist(url, token)) return@launch
            local.update { it.copy(test = TestState.Running) }

            // The backend follows the mode read at the start of this call, not any later toggle.
            val env = graph.environment(mock)
            val outcome = when (val result = env.api.ping()) {
                is ApiResult.Ok -> TestState.Success(
                    if (mock) "The simulated server responded."
                    else "Connected. The server accepted the API token.",
                )
                is ApiResult.Err -> TestState.Failure(result.error.message)
            }
            local.update { it.copy(test = outcome) }
        }
    }

    fun selectSim(sim: SimInfo?) {
        viewModelScope.launch {
            // -1 stands for no specific SIM.
            graph.settings.setSim(sim?.subscriptionId ?: -1, sim?.label)
        }
    }

    /** Stores the long-poll wait in seconds. */
    fun setPollInterval(seconds: Int) {
        viewModelScope.launch { graph.settings.setPollIntervalSec(seconds) }
    }

    /** Stores the delay between messages, in milliseconds. */
    fun setMessageDelay(delayMs: Long) {
        viewModelScope.launch { graph.settings.setMessageDelayMs(delayMs) }
    }

    fun setMockMode(enabled: Boolean) {
        viewModelScope.launch {
            // Stop the gateway before switching backends; it is not restarted here.
            graph.controller.stop(
                if (enabled) "Gateway stopped: switched to mock mode."
                else "Gateway stopped: switched to live mode.",
            )
            graph.controller.clearError()
            // The mode is written only after the stop, so the gateway is never running while the
            // backend changes.
            graph.settings.setMockMode(enabled)
        }
    }
}
