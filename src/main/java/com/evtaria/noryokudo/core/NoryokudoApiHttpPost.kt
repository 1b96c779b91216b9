package com.evtaria.noryokudo.core

import kotlinx.serialization.json.JsonElement
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** POST JSON against the API base. */
private suspend fun noryokudoApiHttpPost(path: String, body: JsonElement): Pair<Int, String?> {
    // The body is the JsonElement's toString() form, sent as application/json with the same client
    // header.
    val req = Request.Builder()
        .url("${NoryokudoApi.base}/$path")
        .header("x-noryokudo-client", "noryokudo-android")
        .apply { NoryokudoApi.bearer(this) }
        .post(body.toString().toRequestBody("application/json".toMediaType()))
        .build()
    return NoryokudoApi.execute(req)
}
