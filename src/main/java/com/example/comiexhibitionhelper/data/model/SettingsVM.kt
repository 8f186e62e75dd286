package com.example.comiexhibitionhelper.data.model

import androidx.lifecycle.ViewModel
import com.drake.net.Get
import com.example.comiexhibitionhelper.service.smartRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The app's version, and whether the server offers a newer one (which badges the Settings tab). */
class SettingsVM : ViewModel() {
    private val _version = MutableStateFlow("")
    val version = _version.asStateFlow()

    private val _newVersion = MutableStateFlow(false)
    val newVersion = _newVersion.asStateFlow()

    fun setVersion(version: String) {
        _version.value = version
    }

    /** Asks the server for the latest version; a local database has no source, so no flag. */
    fun checkVersion() = smartRequest({
        val latest = Get<String>("version").await()
        _newVersion.value = isNewer(latest, _version.value)
    }, {
        _newVersion.value = false
    })

    /** Compares dotted versions part by part: "1.10" is newer than "1.9". */
    private fun isNewer(latest: String, current: String): Boolean {
        val a = latest.split(".").map { it.toIntOrNull() ?: 0 }
        val b = current.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val diff = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (diff != 0) return diff > 0
        }
        return false
    }
}
