package com.evtaria.noryokudo.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.UserDTO

// ────── ĐỔI MẬT KHẨU ──────
// Gọi API đổi mật khẩu; đổi xong thì đăng xuất để người dùng đăng nhập lại bằng mật khẩu mới.
private suspend fun submitPasswordChange(
    vm: AppViewModel, user: State<UserDTO?>,
    oldPwd: State<String>, newPwd: State<String>,
    showPassword: MutableState<Boolean>, pwdDone: MutableState<Boolean>,
    error: MutableState<String?>, saving: MutableState<Boolean>
) {
    try {
        NoryokudoApi.changePassword(user.value?.email.orEmpty(), oldPwd.value, newPwd.value)
        showPassword.value = false; pwdDone.value = true
        vm.signOut()
    } catch (e: Exception) {
        val m = e.message.orEmpty()
        error.value = when {
            // A message containing "401" is taken as a wrong old password.
            m.contains("401") -> "Mật khẩu cũ không đúng"
            // Any other message is shown, capped at 140 characters; a null message gets the
            // generic text.
            e.message != null -> m.take(140)
            else              -> "Đổi mật khẩu thất bại"
        }
    }
    // Runs after success or any caught Exception.
    saving.value = false
}
