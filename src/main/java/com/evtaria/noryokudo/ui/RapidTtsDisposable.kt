package com.evtaria.noryokudo.ui

import androidx.compose.runtime.DisposableEffectResult
import com.evtaria.noryokudo.core.JaTts

class RapidTtsDisposable : DisposableEffectResult {
    /**
     * Stops playback when the effect leaves composition or its keys change.
     */
    override fun dispose() { JaTts.stop() }
}
