package com.evtaria.noryokudo.ui

import androidx.compose.runtime.MutableState
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.SessionStore
import com.evtaria.noryokudo.core.UserDTO
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

/** Refresh the user's VIP status. */
private suspend fun checkVipStatus(
    user: UserDTO,
    vipBusy: MutableState<Boolean>,
    vipMsg: MutableState<String?>,
    showVipSheet: MutableState<Boolean>,
) {
    vipBusy.value = true; vipMsg.value = null
    try {
        val res = NoryokudoApi.vipStatus(user.email)
        // Same rule as redeeming: anything but a JSON true means not VIP.
        val isVip = res["is_vip"]?.jsonPrimitive?.booleanOrNull == true
        val exp = res["vip_expires_at"]?.jsonPrimitive?.content
        // The sheet closes only on confirmed VIP. Otherwise it stays open with a message so the
        // user can retry.
        if (isVip) { SessionStore.updateVip(true, exp); showVipSheet.value = false }
        else vipMsg.value = "Tài khoản chưa có VIP"
    } catch (e: Exception) { vipMsg.value = "Không kiểm tra được — thử lại" }
    finally { vipBusy.value = false }
}
