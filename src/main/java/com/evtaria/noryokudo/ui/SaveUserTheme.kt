package com.evtaria.noryokudo.ui

import com.evtaria.noryokudo.core.NoryokudoApi

private suspend fun saveUserTheme(email: String, value: String) {
    // Failures are dropped silently; the caller gets no signal that the save failed.
    runCatching { NoryokudoApi.updateUserTheme(email, value) }
}
