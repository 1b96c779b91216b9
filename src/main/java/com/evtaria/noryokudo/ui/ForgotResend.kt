package com.evtaria.noryokudo.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.evtaria.noryokudo.core.NoryokudoApi
import kotlinx.serialization.json.jsonPrimitive

/** Gửi lại mã reset. */
private suspend fun resendForgotCode(
    forgotBusy: MutableState<Boolean>,
    forgotError: MutableState<String?>,
    forgotEmail: MutableState<String>,
    forgotDevCode: MutableState<String?>,
    forgotCooldown: MutableIntState,
) {
    // Busy is set before the try so the finally always clears it, even when the request throws.
    forgotBusy.value = true; forgotError.value = null
    try {
        val email = forgotEmail.value.trim().lowercase()
        val res = NoryokudoApi.forgotPassword(email)
        res["dev_code"]?.jsonPrimitive?.content?.let { code -> forgotDevCode.value = code }
        // A missing or non-numeric cooldown falls back to 60 seconds.
        val cd = res["cooldown"]?.jsonPrimitive?.content?.toIntOrNull() ?: 60
        forgotCooldown.intValue = cd
    } catch (e: Exception) { forgotError.value = e.apiError("Gửi lại mã thất bại") }
    finally { forgotBusy.value = false }
}
