package com.renlania.gateway.settings

import kotlinx.coroutines.flow.Flow

/** Persistent gateway settings; the API token is kept encrypted and never exposed by [settings]. */
interface SettingsStore {
    val settings: Flow<GatewaySettings>

    /** The current settings; assigns the device id on first use. */
    suspend fun current(): GatewaySettings

    /** The decrypted API token, or null when none is stored or it cannot be read. */
    suspend fun token(): String?

    suspend fun setServer(baseUrl: String)

    /** A blank token clears the stored one. */
    suspend fun setToken(token: String)

    suspend fun setSim(subscriptionId: Int, label: String?)

    suspend fun setPollIntervalSec(seconds: Int)

    suspend fun setMessageDelayMs(delayMs: Long)

    suspend fun setMockMode(enabled: Boolean)
}
