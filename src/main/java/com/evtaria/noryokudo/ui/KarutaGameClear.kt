package com.evtaria.noryokudo.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Wrong answer: clear the flash shortly. */
suspend fun karutaGameClear(flash: MutableState<String?>) {
    // The miss flash stays up for 500 ms before being reset.
    delay(500)
    flash.value = null
}
