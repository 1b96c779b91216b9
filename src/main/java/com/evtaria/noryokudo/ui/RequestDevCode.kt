package com.evtaria.noryokudo.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.UserDTO
import kotlinx.serialization.json.jsonPrimitive

private suspend fun requestDevCode(
    busy: MutableState<Boolean>, error: MutableState<String?>,
    user: State<UserDTO?>, devHint: MutableState<String?>, cooldown: MutableIntState
) {
    busy.value = true; error.value = null
    try {
        val res = NoryokudoApi.sendVerificationCode(user.value?.email.orEmpty())
        // devHint changes only when the response carries dev_code; otherwise it keeps its earlier
        // value.
        res["dev_code"]?.jsonPrimitive?.content?.let { devHint.value = it }
        cooldown.intValue = 60
    } catch (_: Throwable) { error.value = "Gửi lại mã thất bại" }
    // Reached after success or any caught Throwable, so busy is always cleared.
    busy.value = false
}
