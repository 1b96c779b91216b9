/*
 * Wraps each backend call the app makes as a suspend function on one shared singleton. Each public
 * method builds a JSON body or a query map and passes it to httpGet, httpPost or httpDelete. Those
 * helpers switch to the IO dispatcher, add the client header and any bearer token from
 * SessionStore, and run the request through execute on the shared OkHttp client. execute returns
 * the status and the full body text, and on certain 401 replies it first signs the session out.
 * The caller then throws ApiException for any status outside 2xx, or decodes the text with the
 * lenient json instance. Every request reads base and SessionStore's deviceId, token and userId at
 * the moment it is sent, so changes to those apply to the next call.
 */
package com.evtaria.noryokudo.core

import android.net.Uri
import android.os.Build
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.serializer
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Minimal HTTP client for the Noryokudo backend, built on OkHttp + kotlinx.serialization.
 *
 * The base URL can be switched between [DEV_BASE] (Android emulator) and [PROD_BASE].
 */
object NoryokudoApi {

    /** Android emulator alias for the dev machine's 127.0.0.1 */
    const val DEV_BASE = "http://10.0.2.2:8085/api/v1"
    const val PROD_BASE = "https://api.jlpt-app.example/api/v1"

    /**
     * Assigning through the setter strips trailing slashes, so "X/api/v1/" becomes "X/api/v1" and
     * url() never builds a double slash. The initial value is stored directly without going
     * through the setter.
     */
    var base: String = PROD_BASE
        set(v) { field = v.trimEnd('/') }
    /**
     * Everything before the last "/api" in base: "X/api/v1" gives "X". If base contains no "/api",
     * substringBeforeLast returns the whole base unchanged.
     */
    val assetBase: String get() = base.substringBeforeLast("/api")

    /**
     * Lenient decoder shared by all replies. Unknown keys in server JSON are skipped, and
     * coerceInputValues replaces nulls or unknown enum values with the property's default where
     * one exists, instead of failing.
     */
    val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    /**
     * One client for all calls, so connections are pooled and reused. A connect taking over 10 s
     * or a read stall over 30 s surfaces as an IOException from execute.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** Resolves a relative asset path to an absolute URL. */
    fun imageUrl(path: String?): String? {
        // Both null and "" mean "no image", so callers get null rather than a bare asset base.
        if (path.isNullOrEmpty()) return null
        // The prefix test covers both http and https. No separator is inserted, so "/img/a.png" on
        // asset base "X" yields "X/img/a.png".
        return if (path.startsWith("http")) path else "$assetBase$path"
    }

    // ── Auth ──────────────────────────────────────────────────────────────────

    suspend fun login(email: String, password: String, forceReplace: Boolean = true): UserDTO {
        // The device fields identify this install to the server. device_id is read from
        // SessionStore at call time, so the same id is reused across login, logout and device
        // listing.
        val body = buildJsonObject {
            put("email", email)
            put("password", password)
            put("device_id", SessionStore.deviceId)
            put("device_type", "android")
            // The fallback applies only when Build.MODEL is null.
            put("device_name", Build.MODEL ?: "Android")
            put("os_name", "Android ${Build.VERSION.RELEASE}")
            // Defaults to true, so a plain login call asks the server to replace another active
            // session unless the caller passes false.
            put("force_replace", forceReplace)
        }
        val (status, raw) = httpPost("auth/login", body)
        // Any non-2xx status becomes ApiException carrying the body cut to 300 and to 4096
        // characters. For a 401, execute may already have signed the user out before this line
        // runs.
        if (status !in 200..299) throw ApiException(status, raw.take(300), raw.take(4096))
        // A body that is not a valid UserDTO throws a serialization exception here, not
        // ApiException.
        return json.decodeFromString<UserDTO>(raw)
    }

    suspend fun register(
        email: String,
        password: String,
        name: String,
        targetLevel: String = "N5",
    ): UserDTO {
        // Unlike login, register always sends force_replace true; the target level defaults to
        // "N5" when the caller gives none.
        val body = buildJsonObject {
            put("email", email)
            put("password", password)
            put("name", name)
            put("target_level", targetLevel)
            put("device_id", SessionStore.deviceId)
            put("device_type", "android")
            put("device_name", Build.MODEL ?: "Android")
            put("os_name", "Android ${Build.VERSION.RELEASE}")
            put("force_replace", true)
        }
        val (status, raw) = httpPost("auth/register", body)
        if (status !in 200..299) throw ApiException(status, raw.take(300), raw.take(4096))
        return json.decodeFromString<UserDTO>(raw)
    }

    suspend fun socialLogin(
        provider: String,
        providerToken: String,
        email: String,
        name: String?,
        avatarUrl: String?,
        forceReplace: Boolean = true,
    ): UserDTO {
        // Uses the same auth/login endpoint as password login, but sends provider and
        // provider_token in place of a password. name and avatar_url are left out of the body
        // entirely when null.
        val body = buildJsonObject {
            put("email", email)
            put("provider", provider)
            put("provider_token", providerToken)
            name?.let { put("name", it) }
            avatarUrl?.let { put("avatar_url", it) }
            put("device_id", SessionStore.deviceId)
            put("device_type", "android")
            put("device_name", Build.MODEL ?: "Android")
            put("os_name", "Android ${Build.VERSION.RELEASE}")
            put("force_replace", forceReplace)
        }
        val (status, raw) = httpPost("auth/login", body)
        if (status !in 200..299) throw ApiException(status, raw.take(300), raw.take(4096))
        return json.decodeFromString<UserDTO>(raw)
    }

    suspend fun logout(email: String) {
        // Sends the device id so the server can end only this device's session for the account.
        val body = buildJsonObject {
            put("email", email)
            put("device_id", SessionStore.deviceId)
        }
        val (status, raw) = httpPost("auth/logout", body)
        if (status !in 200..299) throw ApiException(status, raw.take(300), raw.take(4096))
        // The parsed value is discarded. A reply that is not a JSON object still throws, so logout
        // fails on a malformed 2xx body.
        json.decodeFromString<JsonObject>(raw)   // just check it parses
    }


    /**
     * Gửi mã xác thực về email.
     * POST /auth/send-code
     */
    suspend fun sendVerificationCode(email: String): JsonObject {
        val body = buildJsonObject {
            put("email", email)
        }
        val (status, raw) = httpPost("auth/send-code", body)
        if (status !in 200..299) throw ApiException(status, raw.take(300), raw.take(4096))
        // The reply is returned as a raw JsonObject, so callers read its fields by key; the other
        // email-code and password endpoints below follow the same pattern.
        return json.decodeFromString(JsonObject.serializer(), raw)
    }

    /**
     * Xác minh mã email.
     * POST /auth/verify-code
     */
    suspend fun verifyEmailCode(email: String, code: String): JsonObject {
        val body = buildJsonObject {
            put("email", email)
            put("code", code)
        }
        val (status, raw) = httpPost("auth/verify-code", body)
        if (status !in 200..299) throw ApiException(status, raw.take(300), raw.take(4096))
        return json.decodeFromString(JsonObject.serializer(), raw)
    }

    /**
     * Quên mật khẩu — gửi mã về email.
     * POST /auth/forgot-password
     */
    suspend fun forgotPassword(email: String): JsonObject {
        val body = buildJsonObject {
            put("email", email)
        }
        val (status, raw) = httpPost("auth/forgot-password", body)
        if (status !in 200..299) throw ApiException(status, raw.take(300), raw.take(4096))
        return json.decodeFromString(JsonObject.serializer(), raw)
    }

    /**
     * Đặt lại mật khẩu mới qua mã email.
     * POST /auth/reset-password
     */
    suspend fun resetPassword(email: String, code: String, newPassword: String): JsonObject {
        val body = buildJsonObject {
            put("email", email)
            put("code", code)
            put("new_password", newPassword)
        }
        val (status, raw) = httpPost("auth/reset-password", body)
        if (status !in 200..299) throw ApiException(status, raw.take(300), raw.take(4096))
        return json.decodeFromString(JsonObject.serializer(), raw)
    }

    /**
     * Kiểm tra trạng thái VIP theo email.
     * GET /auth/vip-status
     */
    suspend fun vipStatus(email: String): JsonObject {
        // The email travels as a query parameter, and url() percent-encodes it, so characters like
        // "+" or "@" survive.
        val (status, raw) = httpGet("auth/vip-status", mapOf("email" to email))
        if (status !in 200..299) throw ApiException(status, raw.take(300), raw.take(4096))
        return json.decodeFromString(JsonObject.serializer(), raw)
    }

    /**
     * Xác thực mua hàng Google Play.
     * POST /auth/iap-verify
     */
    suspend fun verifyIapGooglePlay(
        email: String,
        purchaseToken: String,
        productId: String,
    ): JsonObject {
        val body = buildJsonObject {
            put("email", email)
            put("platform", "google_play")
            put("purchase_token", purchaseToken)
            put("product_id", productId)
            // The package name is a fixed literal sent with every purchase, together with the
            // caller's token and product id.
            put("package_name", "com.evtaria.noryokudo")
        }
        val (status, raw) = httpPost("auth/iap-verify", body)
        if (status !in 200..299) throw ApiException(status, raw.take(300), raw.take(4096))
        return json.decodeFromString(JsonObject.serializer(), raw)
    }

    // Calls to the account, device and profile endpoints. Each call builds a JSON body or query,
    // sends it through the shared HTTP helpers, and decodes the reply or throws ApiException
    // when the status is not a success.

    suspend fun redeemVip(email: String, code: String): JsonObject {
        val body = buildJsonObject {
            put("email", email)
            put("code", code)
        }
        // Same status check and raw JsonObject return as the other auth calls.
        val (status, raw) = httpPost("auth/redeem-vip", body)
        if (status !in 200..299) throw ApiException(status, raw.take(300), raw.take(4096))
        return json.decodeFromString<JsonObject>(raw)
    }

    // 修改密码
    suspend fun changePassword(email: String, oldPassword: String,
                               newPassword: String): JsonObject {
        val body = buildJsonObject {
            put("email", email)
            put("old_password", oldPassword)
            put("new_password", newPassword)
        }
        val (status, raw) = httpPost("user/password", body)
        if (status !in 200..299) throw ApiException(status, raw.take(300), raw.take(4096))
        return json.decodeFromString<JsonObject>(raw)
    }

    // ================== 设备管理 ==================

    /** 已登录设备列表（GET /user/devices?email=），返回设备对象数组（原样 JsonObject）。*/
    suspend fun devices(email: String): List<JsonObject> {
        // The reply must be a top-level JSON array of objects; an object-shaped reply throws
        // during decoding.
        val (status, raw) = httpGet("user/devices", mapOf("email" to email))
        if (status !in 200..299) throw ApiException(status, raw.take(300), raw.take(4096))
        return json.decodeFromString(ListSerializer(JsonObject.serializer()), raw)
    }

    /** 下线一台设备（POST /user/devices/revoke {email, device_id}）。*/
    suspend fun revokeDevice(email: String, deviceId: String): JsonObject {
        val body = buildJsonObject {
            put("email", email)
            put("device_id", deviceId)
        }
        val (status, raw) = httpPost("user/devices/revoke", body)
        if (status !in 200..299) throw ApiException(status, raw.take(300), raw.take(4096))
        return json.decodeFromString<JsonObject>(raw)
    }

    // ================== 注销账号 ==================
    /**
     * 删除账号（DELETE /user/{email}）。
     * - 可传 password
     * - 可传 providerToken（作为 provider_token 发送）
     * 失败抛 ApiException。
     */
    suspend fun deleteAccount(
        email: String,
        password: String? = null,
        providerToken: String? = null,
    ): JsonObject {
        // With both arguments null the body is an empty object {}, sent with the DELETE.
        val body = buildJsonObject {
            password?.let { put("password", it) }
            providerToken?.let { put("provider_token", it) }
        }
        // The email identifies the account through the path, not the body.
        val (status, raw) = httpDelete("user/$email", body)
        if (status !in 200..299) throw ApiException(status, raw.take(300), raw.take(4096))
        return json.decodeFromString<JsonObject>(raw)
    }

    // 更新用户信息（昵称、目标等级）
    suspend fun updateProfile(email: String, name: String? = null,
                              targetLevel: String? = null): UserDTO {
        // Null arguments are left out of the body, so only the fields actually given are sent; the
        // server's updated user is decoded as UserDTO.
        val body = buildJsonObject {
            put("email", email)
            name?.let { put("name", it) }
            targetLevel?.let { put("target_level", it) }
        }
        val (status, raw) = httpPost("user/profile", body)
        if (status !in 200..299) throw ApiException(status, raw.take(300), raw.take(4096))
        return json.decodeFromString<UserDTO>(raw)
    }

    suspend fun updateUserTheme(email: String, themePref: String): JsonObject {
        val body = buildJsonObject {
            put("email", email)
            put("theme_pref", themePref)
        }
        // `200 until 300` is the same range as `200..299` used elsewhere.
        val (code, text) = httpPost("user/theme", body)
        if (code !in 200 until 300) {
            throw ApiException(code, text.take(300), text.take(4096))
        }
        return json.decodeFromString(JsonObject.serializer(), text)
    }

    suspend fun resetProgress(userId: String): JsonObject {
        // The endpoint takes no fields; an empty JSON object is still posted as the body.
        val body = buildJsonObject {}
        val (code, text) = httpPost("user/" + userId + "/reset", body)
        if (code !in 200 until 300) {
            throw ApiException(code, text.take(300), text.take(4096))
        }
        return json.decodeFromString(JsonObject.serializer(), text)
    }

    suspend fun deleteCard(userId: String, itemKey: String) {
        // Uri.encode also escapes "/", so an itemKey "a/b" stays a single path segment "a%2Fb"
        // instead of adding a level to the URL.
        val path = "user/" + Uri.encode(userId) + "/card/" + Uri.encode(itemKey)
        // Only the status is checked; the reply body is never decoded, so any 2xx text is
        // accepted.
        val (code, text) = httpDelete(path, buildJsonObject {})
        if (code !in 200 until 300) {
            throw ApiException(code, text.take(300), text.take(4096))
        }
    }

    suspend fun reportContent(
        contentType: String,
        contentId: String,
        issue: String,
        note: String? = null,
        userId: String? = null,
    ): JsonObject {
        val body = buildJsonObject {
            // This endpoint uses camelCase keys, unlike the snake_case bodies elsewhere in this
            // object.
            put("contentType", contentType)
            put("contentId", contentId)
            put("issue", issue)
            // Optional fields are only sent when non-empty.
            note?.takeIf { it.isNotEmpty() }?.let { put("note", it) }
            userId?.takeIf { it.isNotEmpty() }?.let { put("userId", it) }
        }
        val (code, text) = httpPost("content/report", body)
        if (code !in 200 until 300) {
            throw ApiException(code, text.take(300), text.take(4096))
        }
        return json.decodeFromString(JsonObject.serializer(), text)
    }

    suspend fun courses(): List<CourseSummaryDTO> {
        // No query parameters; the reply must be a JSON array of course summaries.
        val (code, text) = httpGet("courses", emptyMap())
        if (code !in 200 until 300) {
            throw ApiException(code, text.take(300), text.take(4096))
        }
        return json.decodeFromString(ListSerializer(CourseSummaryDTO.serializer()), text)
    }

    suspend fun courseLessons(courseId: String): List<CourseLessonDTO> {
        // courseId is concatenated into the path as given.
        val (code, text) = httpGet("courses/" + courseId + "/lessons", emptyMap())
        if (code !in 200 until 300) {
            throw ApiException(code, text.take(300), text.take(4096))
        }
        return json.decodeFromString(ListSerializer(CourseLessonDTO.serializer()), text)
    }

    suspend fun lessonWorkspace(courseId: String, lessonNo: Int): LessonWorkspaceDTO {
        // courseId "c1" with lessonNo 3 gives the path "courses/c1/lessons/3".
        val path = "courses/$courseId/lessons/$lessonNo"
        val (status, body) = httpGet(path, emptyMap())
        if (status !in 200..299) {
            throw ApiException(status, body.take(300), body.take(4096))
        }
        return json.decodeFromString(LessonWorkspaceDTO.serializer(), body)
    }

    suspend fun searchVocab(
        q: String = "",
        level: String? = null,
        limit: Int = 50,
        withExamples: Boolean = false,
    ): List<VocabDTO> {
        // q and limit are always sent, even when q is empty. searchVocab("cat", "N5") produces
        // q=cat&limit=50&level=N5, and examples=1 is added only when withExamples is true.
        val params = buildMap {
            put("q", q)
            put("limit", limit.toString())
            if (level != null) put("level", level)
            if (withExamples) put("examples", "1")
        }
        val (status, body) = httpGet("vocab/search", params)
        if (status !in 200..299) {
            throw ApiException(status, body.take(300), body.take(4096))
        }
        return json.decodeFromString(
            ListSerializer(VocabDTO.serializer()),
            body,
        )
    }

    suspend fun searchKanji(
        q: String = "",
        level: String? = null,
        limit: Int = 30,
    ): List<KanjiDTO> {
        // The "+" builds a new map: {q, limit} alone, or with level appended when it is non-null.
        val params = mapOf("q" to q, "limit" to limit.toString()) +
            (if (level != null) mapOf("level" to level) else emptyMap())
        val (status, body) = httpGet("kanji/search", params)
        if (status !in 200..299) {
            throw ApiException(status, body.take(300), body.take(4096))
        }
        return json.decodeFromString(
            ListSerializer(KanjiDTO.serializer()),
            body,
        )
    }

    suspend fun searchGrammar(
        q: String = "",
        level: String? = null,
        limit: Int = 30,
    ): List<GrammarDTO> {
        val params = mapOf("q" to q, "limit" to limit.toString()) +
            (if (level != null) mapOf("level" to level) else emptyMap())
        val (status, body) = httpGet("grammar/search", params)
        if (status !in 200..299) {
            throw ApiException(status, body.take(300), body.take(4096))
        }
        return json.decodeFromString(
            ListSerializer(GrammarDTO.serializer()),
            body,
        )
    }

    suspend fun health(): HealthDTO {
        val (status, body) = httpGet("health", emptyMap())
        if (status !in 200..299) {
            throw ApiException(status, body.take(300), body.take(4096))
        }
        return json.decodeFromString(HealthDTO.serializer(), body)
    }


    /** GET exam/tasks for a level. */
    suspend fun examTasks(level: String): List<ExamTaskSummaryDTO> {
        // The level is required here and always sent as a query parameter.
        val (status, body) = httpGet("exam/tasks", mapOf("level" to level))
        if (status !in 200..299) throw ApiException(status, body.take(300), body.take(4096))
        return json.decodeFromString(ListSerializer(ExamTaskSummaryDTO.serializer()), body)
    }

    /** GET exam/generate with level, count and an optional task. */
    suspend fun generateExam(level: String, count: Int, task: String? = null): List<ExamQuestionDTO> {
        // Mutable so the optional task can be added afterwards; count is sent as its decimal
        // string.
        val q = mutableMapOf("level" to level, "count" to count.toString())
        task?.let { q["task"] = it }
        val (status, body) = httpGet("exam/generate", q)
        if (status !in 200..299) throw ApiException(status, body.take(300), body.take(4096))
        return json.decodeFromString(ListSerializer(ExamQuestionDTO.serializer()), body)
    }

    suspend fun savedPull(userId: String): List<SavedItemDTO> {
        // The server wraps the list in an object, and only its items field is returned.
        val (status, body) = httpGet("saved", mapOf("user_id" to userId))
        if (status !in 200..299) throw ApiException(status, body.take(300), body.take(4096))
        return json.decodeFromString(SavedPullResponse.serializer(), body).items
    }

    suspend fun savedPush(userId: String, items: List<SavedItemDTO>): List<SavedItemDTO> {
        // Encoded with pushJson, so properties still at their default values are written into the
        // request instead of being omitted.
        val payload = pushJson.encodeToJsonElement(SavedPushRequest.serializer(), SavedPushRequest(userId, items))
        val (status, body) = httpPost("saved", payload)
        if (status !in 200..299) throw ApiException(status, body.take(300), body.take(4096))
        // The reply uses the same items wrapper as the pull, and the list the server sends back is
        // returned rather than the list that was pushed.
        return json.decodeFromString(SavedPullResponse.serializer(), body).items
    }

    // Wrong-answer book: same items-shaped pull/push contract as saved items.
    suspend fun wrongbookPull(userId: String): List<WrongEntryDTO> {
        val (status, body) = httpGet("wrongbook", mapOf("user_id" to userId))
        if (status !in 200..299) throw ApiException(status, body.take(300), body.take(4096))
        return json.decodeFromString(WrongBookResponse.serializer(), body).items
    }

    suspend fun wrongbookPush(userId: String, items: List<WrongEntryDTO>): List<WrongEntryDTO> {
        // Same encoding rule as savedPush: defaults are included in the pushed entries.
        val payload = pushJson.encodeToJsonElement(WrongPushRequest.serializer(), WrongPushRequest(userId, items))
        val (status, body) = httpPost("wrongbook", payload)
        if (status !in 200..299) throw ApiException(status, body.take(300), body.take(4096))
        return json.decodeFromString(WrongBookResponse.serializer(), body).items
    }

    /**
     * Used only to encode push requests. encodeDefaults makes every property appear in the JSON,
     * while replies are still decoded with json. As an object property it is initialized before
     * any method body can run.
     */
    private val pushJson = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }


    /** Fetch reading passages, optionally filtered by level and genre. */
    suspend fun readingPassages(level: String? = null, genre: String? = null, limit: Int = 30): List<ReadingPassageDTO> {
        // Only non-null filters are sent; limit is always present, defaulting to 30.
        val query = buildMap {
            if (level != null) put("level", level)
            if (genre != null) put("genre", genre)
            put("limit", limit.toString())
        }
        val (code, body) = httpGet("reading", query)
        if (code !in 200..299) throw ApiException(code, body.take(300), body.take(4096))
        return this.json.decodeFromString(ListSerializer(ReadingPassageDTO.serializer()), body)
    }

    /** Fetch listening passages, optionally filtered by level and type name. */
    suspend fun listeningPassages(level: String? = null, typeName: String? = null, limit: Int = 20): List<ListeningPassageDTO> {
        // The type filter is sent under the key type_name; limit defaults to 20.
        val q = buildMap { level?.let { put("level", it) }; typeName?.let { put("type_name", it) }; put("limit", limit.toString()) }
        val (code, body) = httpGet("listening", q)
        if (code !in 200..299) throw ApiException(code, body.take(300), body.take(4096))
        return this.json.decodeFromString(ListSerializer(ListeningPassageDTO.serializer()), body)
    }

    /** List conversations, optionally filtered by level. */
    suspend fun conversations(level: String? = null, limit: Int = 20): List<ConversationDTO> {
        // level is optional; limit is always sent.
        val q = buildMap { level?.let { put("level", it) }; put("limit", limit.toString()) }
        val (code, body) = httpGet("conversations", q)
        if (code !in 200..299) throw ApiException(code, body.take(300), body.take(4096))
        return this.json.decodeFromString(ListSerializer(ConversationDTO.serializer()), body)
    }

    /** Fetch the next passive vocabulary item, or null if the server returns none. */
    suspend fun passiveNext(level: String? = null): PassiveVocabDTO? {
        // Without a level, the request carries no query string at all.
        val q = level?.let { mapOf("level" to it) } ?: emptyMap()
        val (code, body) = httpGet("passive/next", q)
        if (code !in 200..299) throw ApiException(code, body.take(300), body.take(4096))
        // With the nullable serializer a literal JSON null body decodes to null. An empty body is
        // not valid JSON and still throws.
        return this.json.decodeFromString(PassiveVocabDTO.serializer().nullable, body)
    }

    /** Fetch sentence patterns, optionally filtered by level. */
    suspend fun sentencePatterns(level: String? = null, limit: Int = 30): List<SentencePatternDTO> {
        // Same optional-level, always-limit query as conversations.
        val q = buildMap { level?.let { put("level", it) }; put("limit", limit.toString()) }
        val (code, body) = httpGet("patterns", q)
        if (code !in 200..299) throw ApiException(code, body.take(300), body.take(4096))
        return this.json.decodeFromString(ListSerializer(SentencePatternDTO.serializer()), body)
    }


    /**
     * The generic get infers its decode type from the declared return type, so the reply must be a
     * JSON array of RootBottleneckDTO.
     */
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
            // The caller's entries object is nested unchanged under the entries key.
            put("entries", entries)
        },
    )

    suspend fun syncPush(payload: SyncPushRequest): SyncPushResponse {
        // POST sync/push
        val element = json.encodeToJsonElement(SyncPushRequest.serializer(), payload)
        val (code, text) = httpPost("sync/push", element)
        if (code !in 200..299) throw ApiException(code, text.take(300), text.take(4096))
        return json.decodeFromString(SyncPushResponse.serializer(), text)
    }

    // ─── Core: dispatch (suspend) ──────────────────────────────────────────────
    private suspend fun httpGet(path: String, query: Map<String, String>): Pair<Int, String> =
        withContext(Dispatchers.IO) {
            // execute blocks, so the request is built and run inside withContext(Dispatchers.IO)
            // to keep the caller's thread free.
            val req = Request.Builder()
                .url(url(path, query))
                .get()
                .header("x-noryokudo-client", "noryokudo-android")
                .apply { bearer(this) }
                .build()
            execute(req)
        }

    private suspend fun httpPost(path: String, body: JsonElement): Pair<Int, String> =
        withContext(Dispatchers.IO) {
            // The JsonElement is serialized once to text and sent with a UTF-8 JSON content type.
            val req = Request.Builder()
                .url(url(path, emptyMap()))
                .post(
                    json.encodeToString(JsonElement.serializer(), body)
                        .toRequestBody("application/json; charset=utf-8".toMediaType())
                )
                .header("x-noryokudo-client", "noryokudo-android")
                .apply { bearer(this) }
                .build()
            execute(req)
        }

    private suspend fun httpDelete(path: String, body: JsonElement): Pair<Int, String> =
        withContext(Dispatchers.IO) {
            // OkHttp allows a body on DELETE; callers pass {} when they have nothing to send.
            val req = Request.Builder()
                .url(url(path, emptyMap()))
                .delete(
                    json.encodeToString(JsonElement.serializer(), body)
                        .toRequestBody("application/json; charset=utf-8".toMediaType())
                )
                .header("x-noryokudo-client", "noryokudo-android")
                .apply { bearer(this) }
                .build()
            execute(req)
        }

    /** The API base plus [path], with each query parameter percent-encoded. */
    private fun url(path: String, query: Map<String, String>): HttpUrl {
        // toHttpUrl throws IllegalArgumentException if base plus path is not a valid http or https
        // URL. path is inserted as given, so callers must encode any segments that need it.
        val builder = "$base/$path".toHttpUrl().newBuilder()
        // addQueryParameter percent-encodes both key and value, and keys are added in the map's
        // iteration order.
        for ((k, v) in query) builder.addQueryParameter(k, v)
        return builder.build()
    }

    /// Authorization: Bearer từ `SessionStore.token`. Null ⇒ không gắn header.
    private fun bearer(b: Request.Builder) {
        SessionStore.token?.let { b.header("Authorization", "Bearer $it") }
    }

    /**
     * Reified so decode can look up the serializer for T at each call site; a non-2xx status
     * becomes ApiException inside decode.
     */
    private suspend inline fun <reified T> get(path: String, query: Map<String, String> = emptyMap()): T =
        decode(httpGet(path, query))

    /**
     * For a JsonObject argument, such as the body in statePush, Kotlin picks this more specific
     * overload; both overloads behave the same way.
     */
    private suspend inline fun <reified T> post(path: String, body: JsonObject): T =
        decode(httpPost(path, body))

    private suspend inline fun <reified T> post(path: String, body: JsonElement): T =
        decode(httpPost(path, body))

    @PublishedApi
    internal fun execute(req: Request): Pair<Int, String> {
        // use closes the response on every path, including when reading the body throws.
        client.newCall(req).execute().use { resp ->
            val code = resp.code
            // A missing body becomes "", so callers always get a string to truncate or decode.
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
                // The sign-out happens as a side effect, and the status and body are still
                // returned, so the calling method goes on to throw ApiException for the 401.
                SessionStore.signOut()
            }
            return code to body
        }
    }

    /**
     * Shared by the generic get and post helpers; it applies the same 2xx check that the explicit
     * methods write out inline.
     */
    private inline fun <reified T> decode(pair: Pair<Int, String>): T {
        val (code, text) = pair
        if (code !in 200..299)
            throw ApiException(code, text.take(300), text.take(4096))
        // Lỗi decode không bọc ở đây; exception truyền thẳng lên caller.
        return json.decodeFromString(serializer(), text)
    }
}
