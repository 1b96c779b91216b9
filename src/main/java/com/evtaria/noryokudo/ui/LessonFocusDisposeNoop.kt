package com.evtaria.noryokudo.ui

import androidx.compose.runtime.DisposableEffectResult

/** Không cần dọn dẹp gì khi dispose. */
class LessonFocusDisposeNoop : DisposableEffectResult {
    /**
     * Used when the effect set nothing up, so disposal does nothing.
     */
    override fun dispose() = Unit
}
