package com.evtaria.noryokudo.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class NoryokudoApi {

    /**
     * Gửi mã xác thực về email.
     * POST /auth/send-code
     */
    suspend fun sendVerificationCode(email: String): JsonObject {
        val body = buildJsonObject {
            put("email", email)
        }
        val (status, raw) = httpPost("auth/send-code", body)
        // A non-2xx status throws before decoding. The raw body is passed twice, cut to its first
        // 300 and first 4096 characters, so a large error page is never carried whole.
        if (status !in 200..299) throw ApiException(status, raw.take(300), raw.take(4096))
        // Only a 2xx reply reaches here. A body that is empty or is not a top-level JSON object
        // makes decoding throw instead of returning.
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
        // The email goes as a query parameter because a GET carries no body.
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
            // The package name is a fixed constant, not read from the build, so it has to be
            // changed here if the application id changes.
            put("package_name", "com.evtaria.noryokudo")
        }
        val (status, raw) = httpPost("auth/iap-verify", body)
        if (status !in 200..299) throw ApiException(status, raw.take(300), raw.take(4096))
        return json.decodeFromString(JsonObject.serializer(), raw)
    }
}
