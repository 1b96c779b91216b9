package com.evtaria.noryokudo.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.evtaria.noryokudo.core.NoryokudoApi
import kotlinx.serialization.json.jsonPrimitive

internal suspend fun sendForgotCode(
  forgotBusy: MutableState<Boolean>,
  forgotError: MutableState<String?>,
  forgotEmail: MutableState<String>,
  forgotDevCode: MutableState<String?>,
  forgotStep: MutableState<ForgotStep>,
  forgotCooldown: MutableIntState
) {
  forgotBusy.value = true
  forgotError.value = null
  try {
    // Normalized the same way as in resetForgotPassword, so both requests carry the same address.
    val email = forgotEmail.value.trim().lowercase()
    val res = NoryokudoApi.forgotPassword(email)
    res["dev_code"]?.jsonPrimitive?.content?.let { forgotDevCode.value = it }
    // Moves to RESET and starts the cooldown only when the request succeeds. Otherwise the step is
    // unchanged.
    forgotStep.value = ForgotStep.RESET
    forgotCooldown.intValue = 60
  } catch (e: Exception) {
    forgotError.value = e.apiError("Không gửi được mã")
  } finally {
    forgotBusy.value = false
  }
}
