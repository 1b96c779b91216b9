package com.evtaria.noryokudo.core

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/** GET against the API base with query params. */
private suspend fun noryokudoApiHttpGet(path: String, query: Map<String, String>): Pair<Int, String?> {
    // toHttpUrl throws IllegalArgumentException if base plus path is not a valid HTTP(S) URL.
    val builder = "${NoryokudoApi.base}/$path".toHttpUrl().newBuilder()
    // addQueryParameter percent-encodes each key and value.
    for ((k, v) in query) builder.addQueryParameter(k, v)
    val url = builder.build()
    val req = Request.Builder()
        .url(url)
        .header("x-noryokudo-client", "noryokudo-android")
        .apply { NoryokudoApi.bearer(this) }
        .build()
    return NoryokudoApi.execute(req)
}
