package com.example.comiexhibitionhelper.service

/**
 * The value strings are stored in the settings under PreferencesKeys.DatabaseType.
 */
enum class DatabaseType(val value: String) {
    Local("Local"),
    Remote("Remote"),
}
