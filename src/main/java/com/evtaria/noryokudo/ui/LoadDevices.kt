package com.evtaria.noryokudo.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.UserDTO
import kotlinx.serialization.json.JsonObject

/** Load the user's devices; on failure only an account message is shown. */
private suspend fun loadDevices(
    user: State<UserDTO?>,
    deviceList: MutableState<List<JsonObject>>,
    acctMsg: MutableState<String>,
) {
    runCatching {
        // Without a user the request still goes out, with an empty email. On failure the previous
        // device list is kept.
        NoryokudoApi.devices(user.value?.email ?: "")
    }.onSuccess { deviceList.value = it }
        .onFailure { acctMsg.value = "Không tải được thiết bị" }
}
