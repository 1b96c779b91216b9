package com.evtaria.noryokudo.core

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Calls to the account, device and profile endpoints. Each call builds a JSON body or query,
// sends it through the shared HTTP helpers, and decodes the reply or throws ApiException
// when the status is not a success.
object NoryokudoApi {

    suspend fun redeemVip(email: String, code: String): JsonObject {
        val body = buildJsonObject {
            put("email", email)
            put("code", code)
        }
        val (status, raw) = httpPost("auth/redeem-vip", body)
        // Any status outside 200..299 throws. The exception keeps the first 300 characters as a
        // short message and up to 4096 characters of the body, so a long error page is cut off.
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
        val (status, raw) = httpGet("user/devices", mapOf("email" to email))
        if (status !in 200..299) throw ApiException(status, raw.take(300), raw.take(4096))
        // The reply must be a JSON array of objects; any other shape makes the decoder throw.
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
        // With both password and providerToken null the body is an empty JSON object, and it is
        // still sent with the DELETE.
        val body = buildJsonObject {
            // A null argument is left out of the body rather than sent as a JSON null.
            password?.let { put("password", it) }
            providerToken?.let { put("provider_token", it) }
        }
        val (status, raw) = httpDelete("user/$email", body)
        if (status !in 200..299) throw ApiException(status, raw.take(300), raw.take(4096))
        return json.decodeFromString<JsonObject>(raw)
    }

    // 更新用户信息（昵称、目标等级）
    suspend fun updateProfile(email: String, name: String? = null,
                              targetLevel: String? = null): UserDTO {
        val body = buildJsonObject {
            put("email", email)
            // Only the fields passed as non-null go into the body.
            name?.let { put("name", it) }
            targetLevel?.let { put("target_level", it) }
        }
        val (status, raw) = httpPost("user/profile", body)
        if (status !in 200..299) throw ApiException(status, raw.take(300), raw.take(4096))
        // The reply is decoded as UserDTO, not a raw JsonObject as in the other calls.
        return json.decodeFromString<UserDTO>(raw)
    }

}
