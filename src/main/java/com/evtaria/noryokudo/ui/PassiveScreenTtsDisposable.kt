package com.evtaria.noryokudo.ui

import androidx.compose.runtime.DisposableEffectResult
import com.evtaria.noryokudo.core.JaTts

/** Stops any audio when leaving the screen. */
class PassiveScreenTtsDisposable : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change, cutting off playback.
     */
    override fun dispose() { JaTts.stop() }
}
