package com.evtaria.noryokudo.core

import android.os.Build
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient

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
     * The setter strips trailing slashes, so "…/api/v1/" is stored as "…/api/v1".
     */
    var base: String = PROD_BASE
        set(v) { field = v.trimEnd('/') }
    val assetBase: String get() = base.substringBeforeLast("/api")

    val json = Json {
        // Extra fields in responses are skipped instead of failing the decode.
        ignoreUnknownKeys = true
        // Nulls or unknown enum values for properties that have defaults fall back to those
        // defaults.
        coerceInputValues = true
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** Resolves a relative asset path to an absolute URL. */
    fun imageUrl(path: String?): String? {
        if (path.isNullOrEmpty()) return null
        return if (path.startsWith("http")) path else "$assetBase$path"
    }

    // ── Auth ──────────────────────────────────────────────────────────────────

    suspend fun login(email: String, password: String, forceReplace: Boolean = true): UserDTO {
        val body = buildJsonObject {
            put("email", email)
            put("password", password)
            put("device_id", SessionStore.getDeviceId())
            put("device_type", "android")
            put("device_name", Build.MODEL ?: "Android")
            put("os_name", "Android ${Build.VERSION.RELEASE}")
            put("force_replace", forceReplace)
        }
        val (status, raw) = httpPost("auth/login", body)
        // Non-2xx statuses throw with the first 300 characters and at most 4096 characters of the
        // body.
        if (status !in 200..299) throw ApiException(status, raw.take(300), raw.take(4096))
        return json.decodeFromString<UserDTO>(raw)
    }

    suspend fun register(
        email: String,
        password: String,
        name: String,
        targetLevel: String = "N5",
    ): UserDTO {
        val body = buildJsonObject {
            put("email", email)
            put("password", password)
            put("name", name)
            put("target_level", targetLevel)
            put("device_id", SessionStore.getDeviceId())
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
        val body = buildJsonObject {
            put("email", email)
            put("provider", provider)
            put("provider_token", providerToken)
            name?.let { put("name", it) }
            avatarUrl?.let { put("avatar_url", it) }
            put("device_id", SessionStore.getDeviceId())
            put("device_type", "android")
            put("device_name", Build.MODEL ?: "Android")
            put("os_name", "Android ${Build.VERSION.RELEASE}")
            put("force_replace", forceReplace)
        }
        // Uses the same endpoint as password login, with provider fields in place of a password.
        val (status, raw) = httpPost("auth/login", body)
        if (status !in 200..299) throw ApiException(status, raw.take(300), raw.take(4096))
        return json.decodeFromString<UserDTO>(raw)
    }

    suspend fun logout(email: String) {
        val body = buildJsonObject {
            put("email", email)
            put("device_id", SessionStore.getDeviceId())
        }
        val (status, raw) = httpPost("auth/logout", body)
        if (status !in 200..299) throw ApiException(status, raw.take(300), raw.take(4096))
        // The result is discarded; a 2xx reply that is not a JSON object still throws here.
        json.decodeFromString<JsonObject>(raw)   // just check it parses
    }

}
