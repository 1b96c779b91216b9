package com.evtaria.noryokudo.core

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.serializer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class NoryokudoApi {

    suspend fun rootBottlenecks(): List<RootBottleneckDTO> =
        get("roadmap/diagnostic/bottlenecks")

    /**
     * GET state?user_id=<userId> → provider-state blob (JsonObject).
     * Throws `ApiException` cho mọi HTTP status ngoài 2xx.
     */
    suspend fun statePull(userId: String): JsonObject =
        get("state", query = mapOf("user_id" to userId))

    /**
     * POST state — body `{userId, entries}`. Trả về JsonObject server gửi lại.
     * Throws `ApiException` cho mọi HTTP status ngoài 2xx.
     */
    suspend fun statePush(userId: String, entries: JsonObject): JsonObject = post(
        "state",
        buildJsonObject {
            put("userId", userId)
            put("entries", entries)
        },
    )

    suspend fun syncPush(payload: SyncPushRequest): SyncPushResponse {
        // POST sync/push
        val s = "sync/push"
        val element = json.encodeToJsonElement(SyncPushRequest.serializer(), payload)
        val (code, text) = httpPost(s, element)
        // Same status rule as decode, but with explicit serializers.
        if (code !in 200..299) throw ApiException(code, text.take(300), text.take(4096))
        return getJson().decodeFromString(SyncPushResponse.serializer(), text)
    }

    // ─── Core: dispatch (suspend) ──────────────────────────────────────────────
    private suspend fun httpGet(path: String, query: Map<String, String>): Pair<Int, String> =
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url(url(path, query))
                .get()
                .apply { bearer(this) }
                .build()
            execute(req)
        }

    private suspend fun httpPost(path: String, body: JsonElement): Pair<Int, String> =
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url(url(path, emptyMap()))
                .post(
                    json.encodeToString(JsonElement.serializer(), body)
                        .toRequestBody("application/json; charset=utf-8".toMediaType())
                )
                .apply { bearer(this) }
                .build()
            execute(req)
        }

    private suspend fun httpDelete(path: String, body: JsonElement): Pair<Int, String> =
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url(url(path, emptyMap()))
                .delete(
                    json.encodeToString(JsonElement.serializer(), body)
                        .toRequestBody("application/json; charset=utf-8".toMediaType())
                )
                .apply { bearer(this) }
                .build()
            execute(req)
        }

    /// Authorization: Bearer từ `SessionStore.token`. Null ⇒ không gắn header.
    private fun bearer(b: Request.Builder) {
        // The token is read on every request, so a sign-out or a new token applies to the next
        // call.
        SessionStore.token?.let { b.header("Authorization", "Bearer $it") }
    }

    /**
     * T is reified, so the call site's return type picks the serializer, e.g.
     * List<RootBottleneckDTO> for rootBottlenecks.
     */
    private suspend inline fun <reified T> get(path: String, query: Map<String, String> = emptyMap()): T =
        decode(httpGet(path, query))

    private suspend inline fun <reified T> post(path: String, body: JsonObject): T =
        decode(httpPost(path, body))

    private suspend inline fun <reified T> post(path: String, body: JsonElement): T =
        decode(httpPost(path, body))

    @PublishedApi
    internal fun execute(req: Request): Pair<Int, String> {
        client.newCall(req).execute().use { resp ->
            val code = resp.code
            val body = resp.body?.string().orEmpty()
            // Force-logout: chỉ fire khi user đang signed-in (userId non-empty) và body của
            // response 401 chứa một trong 3 marker phiên bị thay thế / hết hạn.
            if (code == 401 &&
                SessionStore.userId.isNotEmpty() &&
                (
                    body.contains("session_terminated_by_new_device") ||
                        body.contains("Phiên đăng nhập hết hạn") ||
                        body.contains("Yêu cầu phiên đăng nhập")
                    )
            ) {
                // This runs before the body is returned, so the session is cleared even though the
                // caller still sees the 401 as an ApiException.
                SessionStore.signOut()
            }
            return code to body
        }
    }

    private inline fun <reified T> decode(pair: Pair<Int, String>): T {
        val (code, text) = pair
        // Any non-2xx status throws with two prefixes of the body. For example, a 10,000-char body
        // yields prefixes of 300 and 4,096 chars.
        if (code !in 200..299)
            throw ApiException(code, text.take(300), text.take(4096))
        // Lỗi decode không bọc ở đây; exception truyền thẳng lên caller.
        return getJson().decodeFromString(serializer(), text)
    }

    companion object {
        /**
         * Only used to encode request bodies; responses are decoded through getJson().
         */
        private val json: Json = Json { }

        /**
         * One client is shared by all instances, so calls share a connection pool. A connect over
         * 10 s or a read stall over 30 s fails the call with an IOException.
         */
        private val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
