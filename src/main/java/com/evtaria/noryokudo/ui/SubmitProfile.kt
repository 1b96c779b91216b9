package com.evtaria.noryokudo.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.SessionStore
import com.evtaria.noryokudo.core.UserDTO

private suspend fun submitProfile(
    user: State<UserDTO?>,
    name: MutableState<String>,
    level: MutableState<String>,
    showProfile: MutableState<Boolean>,
    error: MutableState<String>,
    saving: MutableState<Boolean>
) {
    try {
        val u =
            NoryokudoApi.updateProfile(
                user.value?.email ?: "",
                name.value.trim(),
                level.value
            )
        // The session is replaced with the user the server returned, before the dialog closes.
        SessionStore.signIn(u)
        showProfile.value = false
    } catch (e: Exception) {
        // Long messages are cut to 140 characters; a null message uses the fixed fallback text.
        error.value = e.message?.take(140) ?: "Lưu thất bại"
    }
    // Cleared on success and failure alike.
    saving.value = false
}
