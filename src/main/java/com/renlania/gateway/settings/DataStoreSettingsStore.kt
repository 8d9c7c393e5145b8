/*
 * Persists gateway configuration in a Preferences DataStore and turns it into GatewaySettings,
 * either as a flow of updates or as a one-shot read. Each setter writes its keys in one edit
 * transaction after trimming or clamping the input. The API token is kept only as cipher output,
 * settings expose just whether one exists, and token() decrypts it on demand. Only current()
 * assigns a missing device id, so the flow may show an empty id until current() has run.
 */
package com.renlania.gateway.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.util.UUID

class DataStoreSettingsStore(
    context: Context,
    private val cipher: TokenCipher,
) : SettingsStore {

    private val ds: DataStore<Preferences> = context.applicationContext.gatewayDataStore

    override val settings: Flow<GatewaySettings> = ds.data.map { it.toSettings() }

    override suspend fun current(): GatewaySettings {
        val prefs = ds.data.first()
        // Assign a persistent device id on first access.
        if (prefs[DEVICE_ID].isNullOrBlank()) {
            // edit returns the committed preferences, so the new id is in the result, and
            // rechecking inside the transaction keeps an id another caller wrote meanwhile.
            return ds.edit { p ->
                if (p[DEVICE_ID].isNullOrBlank()) p[DEVICE_ID] = UUID.randomUUID().toString()
            }.toSettings()
        }
        return prefs.toSettings()
    }

    override suspend fun token(): String? {
        // Returns null when no token was ever stored or a blank token cleared it.
        val enc = ds.data.first()[TOKEN] ?: return null
        return cipher.decrypt(enc)
    }

    override suspend fun setServer(baseUrl: String) {
        ds.edit { it[BASE_URL] = baseUrl.trim() }
    }

    override suspend fun setToken(token: String) {
        ds.edit {
            // A blank token removes the stored one instead of encrypting an empty value.
            if (token.isBlank()) it.remove(TOKEN) else it[TOKEN] = cipher.encrypt(token.trim())
        }
    }

    override suspend fun setSim(subscriptionId: Int, label: String?) {
        ds.edit {
            it[SUBSCRIPTION_ID] = subscriptionId
            if (label == null) it.remove(SIM_LABEL) else it[SIM_LABEL] = label
        }
    }

    override suspend fun setPollIntervalSec(seconds: Int) {
        // Clamped to 5..3600, so 2 becomes 5 and 7200 becomes 3600.
        ds.edit { it[POLL_INTERVAL] = seconds.coerceIn(5, 3600) }
    }

    override suspend fun setMessageDelayMs(delayMs: Long) {
        ds.edit { it[MESSAGE_DELAY] = delayMs.coerceIn(0L, 60_000L) }
    }

    override suspend fun setMockMode(enabled: Boolean) {
        ds.edit { it[MOCK_MODE] = enabled }
    }

    /**
     * Absent keys fall back to defaults: subscription -1, 20 s polling, 2000 ms delay and mock
     * mode off.
     */
    internal fun Preferences.toSettings() = GatewaySettings(
        baseUrl = this[BASE_URL].orEmpty(),
        tokenConfigured = !this[TOKEN].isNullOrEmpty(),
        subscriptionId = this[SUBSCRIPTION_ID] ?: -1,
        simLabel = this[SIM_LABEL],
        pollIntervalSec = this[POLL_INTERVAL] ?: 20,
        messageDelayMs = this[MESSAGE_DELAY] ?: 2_000L,
        mockMode = this[MOCK_MODE] ?: false,
        deviceId = this[DEVICE_ID].orEmpty(),
    )

    companion object {
        val BASE_URL = stringPreferencesKey("base_url")
        val TOKEN = stringPreferencesKey("api_token_encrypted")
        val SUBSCRIPTION_ID = intPreferencesKey("subscription_id")
        val SIM_LABEL = stringPreferencesKey("sim_label")
        val POLL_INTERVAL = intPreferencesKey("poll_interval_sec")
        val MESSAGE_DELAY = longPreferencesKey("message_delay_ms")
        val MOCK_MODE = booleanPreferencesKey("mock_mode")
        val DEVICE_ID = stringPreferencesKey("device_id")
    }
}
