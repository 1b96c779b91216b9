package com.evtaria.noryokudo.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.UserDTO
import kotlinx.serialization.json.jsonPrimitive

internal suspend fun resendOtpCode(
  pending: UserDTO,
  otpBusy: MutableState<Boolean>,
  otpError: MutableState<String?>,
  devCodeHint: MutableState<String?>,
  otpCooldown: MutableIntState
) {
  otpBusy.value = true
  otpError.value = null
  try {
    val res = NoryokudoApi.sendVerificationCode(pending.email)
    // dev_code is optional. When it is absent, any earlier hint stays as it was.
    res["dev_code"]?.jsonPrimitive?.content?.let { devCodeHint.value = it }
    // The cooldown restarts only after a successful send. A failed resend leaves it untouched.
    otpCooldown.intValue = 60
  } catch (e: Exception) {
    otpError.value = e.apiError("Gửi lại mã thất bại")
  } finally {
    otpBusy.value = false
  }
}
