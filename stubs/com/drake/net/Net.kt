/*
 * Stand-in for the com.drake.net library (Net), which no registry here serves: only the members
 * the app calls. Requests go through OkHttp to the server the settings name
 * (GlobalStore.remoteDatabaseAddress, with GlobalStore.remoteToken as a bearer token, and the
 * current group, GlobalStore.groupId, in a Group-Id header once one is chosen); JSON bodies are
 * read with kotlinx.serialization.
 */
package com.drake.net

import com.example.comiexhibitionhelper.data.model.GlobalStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/** What the request block of Get/Post/Put/Delete can set. */
class NetRequest {
    var body: RequestBody? = null
}

/** A response other than 2xx; message carries the server's answer. */
class ResponseException(val code: Int, message: String) : Exception(message)

val netJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

private val client = OkHttpClient()

fun <M> execute(method: String, path: String, block: (NetRequest.() -> Unit)?, serializer: KSerializer<M>): M {
    val request = NetRequest().apply { block?.invoke(this) }
    val url = GlobalStore.remoteDatabaseAddress.value.trimEnd('/') + "/" + path.trimStart('/')
    val builder = Request.Builder().url(url).method(method, request.body)
    GlobalStore.remoteToken.value.takeIf { it.isNotEmpty() }?.let { builder.header("Authorization", "Bearer $it") }
    GlobalStore.groupId.value.takeIf { it >= 0 }?.let { builder.header("Group-Id", "$it") }
    client.newCall(builder.build()).execute().use { response ->
        val text = response.body?.string().orEmpty()
        if (!response.isSuccessful) throw ResponseException(response.code, text)
        return netJson.decodeFromString(serializer, text)
    }
}

inline fun <reified M> CoroutineScope.Get(path: String, noinline block: (NetRequest.() -> Unit)? = null): Deferred<M> =
    async(Dispatchers.IO) { execute("GET", path, block, serializer<M>()) }

inline fun <reified M> CoroutineScope.Post(path: String, noinline block: (NetRequest.() -> Unit)? = null): Deferred<M> =
    async(Dispatchers.IO) { execute("POST", path, block, serializer<M>()) }

inline fun <reified M> CoroutineScope.Put(path: String, noinline block: (NetRequest.() -> Unit)? = null): Deferred<M> =
    async(Dispatchers.IO) { execute("PUT", path, block, serializer<M>()) }

inline fun <reified M> CoroutineScope.Delete(path: String, noinline block: (NetRequest.() -> Unit)? = null): Deferred<M> =
    async(Dispatchers.IO) { execute("DELETE", path, block, serializer<M>()) }
