package com.evtaria.noryokudo.ui

import androidx.compose.runtime.DisposableEffectResult
import com.evtaria.noryokudo.core.JaSpeech

class PronunciationSpeechDisposable(private val speech: JaSpeech) : DisposableEffectResult {
    /**
     * The JaSpeech passed in is released here, so it must not be used after disposal.
     */
    override fun dispose() { speech.release() }
}
