package com.evtaria.noryokudo.ui

import androidx.compose.runtime.MutableState
import com.evtaria.noryokudo.core.NoryokudoApi

internal suspend fun resetForgotPassword(
  forgotBusy: MutableState<Boolean>,
  forgotError: MutableState<String?>,
  forgotEmail: MutableState<String>,
  forgotCode: MutableState<String>,
  forgotPw: MutableState<String>,
  forgotStep: MutableState<ForgotStep>
) {
  forgotBusy.value = true
  forgotError.value = null
  try {
    // Email is normalized as in sendForgotCode. Code and password are sent exactly as typed.
    NoryokudoApi.resetPassword(
      forgotEmail.value.trim().lowercase(),
      forgotCode.value,
      forgotPw.value
    )
    // Reached only if resetPassword did not throw. After a failure the step stays where it was.
    forgotStep.value = ForgotStep.DONE
  } catch (e: Exception) {
    forgotError.value = e.apiError("Đặt lại mật khẩu thất bại")
  } finally {
    forgotBusy.value = false
  }
}
