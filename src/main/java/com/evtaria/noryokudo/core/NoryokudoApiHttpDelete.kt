package com.evtaria.noryokudo.core

import kotlinx.serialization.json.JsonElement
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** DELETE with the API base and a JSON body. */
private suspend fun noryokudoApiHttpDelete(path: String, body: JsonElement): Pair<Int, String?> {
    // DELETE carries a JSON body here; NoryokudoApi.bearer receives the builder before build(), so
    // it can add headers.
    val req = Request.Builder()
        .url("${NoryokudoApi.base}/$path")
        .header("x-noryokudo-client", "noryokudo-android")
        .apply { NoryokudoApi.bearer(this) }
        .delete(body.toString().toRequestBody("application/json".toMediaType()))
        .build()
    return NoryokudoApi.execute(req)
}
