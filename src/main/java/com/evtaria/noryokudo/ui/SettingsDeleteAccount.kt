package com.evtaria.noryokudo.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.GoogleAuth
import com.evtaria.noryokudo.core.NoryokudoApi

private suspend fun deleteAccountAndSignOut(
    isEmailProvider: Boolean,
    email: String,
    context: Context,
    vm: AppViewModel,
    deletePwd: MutableState<String>,
    confirmDelete: MutableState<Boolean>,
    deleteError: MutableState<String>,
    deleting: MutableState<Boolean>,
) {
    try {
        if (isEmailProvider) {
            NoryokudoApi.deleteAccount(email, deletePwd.value)
        } else {
            val cred = GoogleAuth.signIn(context)
            // Deletion proceeds only if the freshly signed-in Google account matches the current
            // email, compared case-insensitively.
            if (!cred.email.equals(email, ignoreCase = true))
                throw Exception("Tài khoản Google không khớp với tài khoản đang đăng nhập.")
            NoryokudoApi.deleteAccount(email, idToken = cred.idToken)
        }
        // Reached only when deleteAccount returns without throwing, so a failed delete leaves the
        // user signed in.
        confirmDelete.value = false; deletePwd.value = ""; vm.signOut()
    } catch (e: Exception) {
        // Message capped at 160 characters; fallback used when it is null.
        deleteError.value = e.message?.take(160) ?: "Xoá thất bại"
    }
    deleting.value = false
}
