package com.evtaria.noryokudo.ui

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** Yêu cầu xác nhận khi tài khoản đang đăng nhập trên thiết bị khác. */
private class DeviceConflict(
    body: JsonObject,
    val onConfirm: () -> Unit,
) {
    /**
     * The OS is appended in parentheses only when present, e.g. "Pixel" and "Android" give "Pixel
     * (Android)".
     */
    val deviceLabel: String = run {
        val name = body["existing_device_name"]?.jsonPrimitive?.contentOrNull ?: "Thiết bị cùng nền tảng"
        val os = body["existing_os"]?.jsonPrimitive?.contentOrNull ?: ""
        if (os.isNotEmpty()) "$name ($os)" else name
    }
    /**
     * The server message is used when present; the built-in text applies only when it is absent or
     * JSON null.
     */
    val message: String = body["message"]?.jsonPrimitive?.contentOrNull
        ?: "Tài khoản đã đăng nhập trên một thiết bị khác cùng nền tảng. " +
        "Noryokudo cho phép dùng đồng thời 4 thiết bị (Windows, macOS, iOS, Android). " +
        "Nếu tiếp tục, thiết bị cũ sẽ tự động đăng xuất."
}
