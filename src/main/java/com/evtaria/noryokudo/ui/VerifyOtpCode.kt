package com.evtaria.noryokudo.ui

import androidx.compose.runtime.MutableState
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.UserDTO
import kotlinx.coroutines.CoroutineScope

internal suspend fun verifyOtpCode(
  pending: UserDTO,
  otpBusy: MutableState<Boolean>,
  otpError: MutableState<String?>,
  otpCode: MutableState<String>,
  scope: CoroutineScope,
  onDone: () -> Unit
) {
  otpBusy.value = true
  otpError.value = null
  try {
    // On success, finishAuth receives a copy with emailVerified set; a rejected code throws first
    // and skips it.
    NoryokudoApi.verifyEmailCode(pending.email, otpCode.value)
    finishAuth(scope, onDone, pending.copy(emailVerified = true))
  } catch (e: Exception) {
    otpError.value = e.apiError("Mã không đúng hoặc đã hết hạn")
  } finally {
    // Cleared on success and failure alike, so the busy flag never sticks.
    otpBusy.value = false
  }
}
