/*
 * Reads and writes string and boolean entries in the app's Preferences DataStore, reached through
 * the context. Each read takes the first snapshot of the data flow, and each write is one edit
 * transaction. The Bluetooth helpers reuse one string key for both a single address and a
 * comma-joined address list.
 */
package com.example.comiexhibitionhelper.service

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.comiexhibitionhelper.dataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class PreferencesManager(val context: Context) {
    suspend fun getString(key: String): String? {
        val preferencesKey = stringPreferencesKey(key);
        // Returns null when the key has never been written.
        return context.dataStore.data.map { prefs -> prefs[preferencesKey] }.first();
    }

    suspend fun editString(key: String, value: String) {
        val preferenceKey = stringPreferencesKey(key);
        context.dataStore.edit { prefs -> prefs[preferenceKey] = value };
    }

    suspend fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        val preferencesKey = booleanPreferencesKey(key);
        return context.dataStore.data.map { prefs -> prefs[preferencesKey] ?: defaultValue }.first();
    }

    suspend fun editBoolean(key: String, value: Boolean) {
        val preferencesKey = booleanPreferencesKey(key);
        context.dataStore.edit { prefs -> prefs[preferencesKey] = value };
    }

    suspend fun getSelectedBluetoothDevice(): String?{
        return getString(key = PreferencesKeys.SelectedBlueToothDevice.value);
    }

    suspend fun setSelectedBluetoothDevice(address: String){
        editString(key = PreferencesKeys.SelectedBlueToothDevice.value, value = address);
    }

    // Methods for multiple devices
    suspend fun getSelectedBluetoothDevices(): List<String>{
        val devicesString = getString(key = PreferencesKeys.SelectedBlueToothDevice.value)
        return if (devicesString.isNullOrEmpty()) {
            emptyList()
        } else {
            // Empty pieces are dropped, so "a,,b" yields [a, b], and a single address saved by
            // setSelectedBluetoothDevice comes back as a one-item list.
            devicesString.split(",").filter { it.isNotEmpty() }
        }
    }

    suspend fun setSelectedBluetoothDevices(addresses: List<String>){
        // An empty list stores an empty string, which the getter reads back as an empty list.
        val devicesString = addresses.joinToString(",")
        editString(key = PreferencesKeys.SelectedBlueToothDevice.value, value = devicesString);
    }
}
