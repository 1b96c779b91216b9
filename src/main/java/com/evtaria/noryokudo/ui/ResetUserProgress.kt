package com.evtaria.noryokudo.ui

import androidx.compose.runtime.MutableState
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.Vault

// ── Reset hồ sơ luyện tập ─────────────────────────────────────────────────────
// Xoá tiến trình ôn (trên cloud + bản local + streak) để học lại từ đầu.
private suspend fun resetUserProgress(
    vm: AppViewModel, resetting: MutableState<Boolean>, resetDone: MutableState<Boolean>
) {
    val id = com.evtaria.noryokudo.core.SessionStore.userId
    // Skipped without a user id; a cloud failure is ignored so local data is still cleared.
    if (id.isNotEmpty()) runCatching { NoryokudoApi.resetProgress(id) } // xoá tiến trình trên cloud
    // One failing delete stops the remaining ones, and that error is swallowed.
    runCatching { Vault.all().forEach { Vault.delete(it.itemType, it.itemKey) } } // xoá bản local
    com.evtaria.noryokudo.core.StreakStore.reset()
    vm.refreshDue()
    resetting.value = false; resetDone.value = true
}
