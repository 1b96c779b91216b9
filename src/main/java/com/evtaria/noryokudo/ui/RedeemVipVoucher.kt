package com.evtaria.noryokudo.ui

import androidx.compose.runtime.MutableState
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.SessionStore
import com.evtaria.noryokudo.core.UserDTO
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

/** Redeem a VIP voucher for the given user's email. */
private suspend fun redeemVipVoucher(
    user: UserDTO,
    vipBusy: MutableState<Boolean>,
    vipMsg: MutableState<String?>,
    voucher: MutableState<String>,
    showVipSheet: MutableState<Boolean>,
) {
    // Busy stays true until the finally block clears it on every path. The old message is cleared
    // first.
    vipBusy.value = true; vipMsg.value = null
    try {
        val res = NoryokudoApi.redeemVip(user.email, voucher.value.trim())
        // Only a JSON true counts as VIP. A missing, null or non-boolean field reads as not VIP.
        val isVip = res["is_vip"]?.jsonPrimitive?.booleanOrNull == true
        val exp = res["vip_expires_at"]?.jsonPrimitive?.content
        if (isVip) {
            SessionStore.updateVip(true, exp)
            vipMsg.value = "✓ VIP đã kích hoạt"
            showVipSheet.value = false
        } else {
            vipMsg.value = res["message"]?.jsonPrimitive?.content ?: "Mã không hợp lệ"
        }
    } catch (e: Exception) {
        vipMsg.value = "Mã không hợp lệ hoặc đã dùng"
    } finally { vipBusy.value = false }
}
