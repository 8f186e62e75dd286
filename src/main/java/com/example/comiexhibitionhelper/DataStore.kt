package com.example.comiexhibitionhelper

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate gives one DataStore per process for the file "settings". DataStore allows only one
 * active instance per file, so other code must reach it through this property.
 */
val Context.dataStore by preferencesDataStore(name = "settings")
