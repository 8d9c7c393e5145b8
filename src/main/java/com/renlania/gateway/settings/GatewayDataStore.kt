package com.renlania.gateway.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The single settings file; the delegate keeps one DataStore instance per process. */
val Context.gatewayDataStore: DataStore<Preferences> by preferencesDataStore(name = "gateway_settings")
