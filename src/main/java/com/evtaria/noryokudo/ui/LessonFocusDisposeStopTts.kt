package com.evtaria.noryokudo.ui

import androidx.compose.runtime.DisposableEffectResult
import com.evtaria.noryokudo.core.JaTts

/** Gỡ callback kết thúc chuỗi và dừng TTS khi dispose. */
class LessonFocusDisposeStopTts : DisposableEffectResult {
    override fun dispose() {
        // The callback is cleared before stopping, so no end handler stays attached after
        // disposal.
        JaTts.onSequenceEnd = null
        JaTts.stop()
    }
}
