package com.evtaria.noryokudo.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.SessionStore
import com.evtaria.noryokudo.core.UserDTO

private suspend fun verifyCode(
    user: State<UserDTO?>,
    code: MutableState<String>,
    showVerify: MutableState<Boolean>,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        NoryokudoApi.verifyEmailCode(user.value?.email ?: "", code.value)
        // Marks the local copy verified without refetching; skipped when no user is present.
        user.value?.let { SessionStore.signIn(it.copy(emailVerified = true)) }
        showVerify.value = false
    } catch (e: Exception) {
        // Every failure maps to one fixed message, whatever its cause.
        error.value = "Mã không đúng hoặc đã hết hạn"
    }
    busy.value = false
}
