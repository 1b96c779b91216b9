package com.evtaria.noryokudo.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.UserDTO

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

private suspend fun revokeDeviceAndReload(
    deviceId: String,
    user: State<UserDTO?>,
    scope: CoroutineScope,
    devices: MutableState<List<JsonObject>>,
    revoking: MutableState<String?>
) {
    // A failed revoke is ignored, so the list is reloaded whether or not it succeeded.
    runCatching { NoryokudoApi.revokeDevice(user.value?.email ?: "", deviceId) }
    reload(scope, user, devices)
    // Cleared regardless of the revoke's outcome.
    revoking.value = null
}
