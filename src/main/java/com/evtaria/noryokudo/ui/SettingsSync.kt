package com.evtaria.noryokudo.ui

import androidx.compose.runtime.MutableState

import com.evtaria.noryokudo.core.AccountState
import com.evtaria.noryokudo.core.SyncStore

private suspend fun settingsSync(syncing: MutableState<Boolean>) {
    // Each step swallows its own failure, so the flag below always clears.
    runCatching { SyncStore.push() }
    runCatching { AccountState.sync() }
    syncing.value = false
}
