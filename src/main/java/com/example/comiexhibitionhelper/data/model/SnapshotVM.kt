package com.example.comiexhibitionhelper.data.model

import android.app.Application
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.AndroidViewModel
import com.drake.net.netJson
import com.drake.net.scope.AndroidScope
import com.drake.net.utils.scope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The snapshots this device took in. They are kept in the file snapshots.json in the app's files,
 * across restarts and whatever the database type.
 */
class SnapshotVM(application: Application) : AndroidViewModel(application) {
    private val file = File(application.filesDir, "snapshots.json")

    private val _snapshotList = MutableStateFlow(listOf<TicketSnapshot>())
    val snapshotList = _snapshotList.asStateFlow()

    val snapshotListState = LazyListState()

    private val _selectedSnapshot = MutableStateFlow<TicketSnapshot?>(null)
    val selectedSnapshot = _selectedSnapshot.asStateFlow()

    init {
        getSnapshotList()
    }

    fun setCurrentSnapshot(snapshot: TicketSnapshot?) {
        _selectedSnapshot.value = snapshot
    }

    fun getSnapshotList(onSuccess: () -> Unit = {}): AndroidScope = scope {
        _snapshotList.value = read()
        _selectedSnapshot.value = _selectedSnapshot.value?.let { s -> _snapshotList.value.find { it.id == s.id } }
        onSuccess()
    }

    /**
     * Reads a ticket's QR (see QrDialog: {id, date, goods: [[name, number]], state, type}) as a
     * snapshot, and puts the QR's type into [type]; null and no type when it is not such a QR.
     */
    fun convertData(str: String, type: MutableState<String?>): TicketSnapshot? {
        val json = runCatching { netJson.parseToJsonElement(str).jsonObject }.getOrNull()
        val id = json?.get("id")?.takeIf { it !is JsonNull }?.jsonPrimitive?.content
        val goods = json?.get("goods") as? JsonArray
        if (id == null || goods == null) {
            type.value = null
            return null
        }
        type.value = json["type"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.content
        return runCatching {
            TicketSnapshot(
                id = id,
                state = json["state"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.content ?: SnapshotState.New.value,
                createTime = json["date"]?.jsonPrimitive?.content ?: "",
                list = goods.mapIndexed { index, row ->
                    val cells = row.jsonArray
                    SnapshotItem(index + 1, id, cells[0].jsonPrimitive.content, cells[1].jsonPrimitive.content.toInt())
                },
            )
        }.getOrNull()
    }

    /** Adds a snapshot; one whose id is taken calls [error] instead. */
    fun createSnapshot(snapshot: TicketSnapshot, error: () -> Unit = {}, success: () -> Unit = {}) = write(success) { list ->
        if (list.any { it.id == snapshot.id }) {
            error()
            null
        } else list + snapshot.numbered()
    }

    /** Replaces the snapshot with the same id. */
    fun overrideSnapshot(snapshot: TicketSnapshot, success: () -> Unit = {}) = write(success) { list ->
        list.filter { it.id != snapshot.id } + snapshot.numbered()
    }

    fun updateSnapshotState(id: String, state: String, success: () -> Unit = {}) = write(success) { list ->
        list.map { if (it.id == id) it.copy(state = state) else it }
    }

    fun deleteSnapshot(id: String, success: () -> Unit = {}) = write(success) { list ->
        list.filter { it.id != id }
    }

    /** Items without an id are numbered in order. */
    private fun TicketSnapshot.numbered() =
        copy(list = list.mapIndexed { index, item -> if (item.id == null) item.copy(id = index + 1) else item })

    private suspend fun read(): List<TicketSnapshot> = withContext(Dispatchers.IO) {
        if (file.exists()) netJson.decodeFromString<List<TicketSnapshot>>(file.readText()) else listOf()
    }

    /** Changes the stored list; a change that gives null leaves it as it was. */
    private fun write(success: () -> Unit, change: (List<TicketSnapshot>) -> List<TicketSnapshot>?): AndroidScope = scope {
        val list = change(read()) ?: return@scope
        withContext(Dispatchers.IO) { file.writeText(netJson.encodeToString(list)) }
        _snapshotList.value = list
        success()
    }
}
