package com.evtaria.noryokudo.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.evtaria.noryokudo.core.LessonVocabItemDTO
import kotlinx.coroutines.delay

/** Chờ khoảng nghỉ sau khi đọc rồi sang từ kế. */
private suspend fun speechGapThenAdvance(
    speechGapMs: Long,
    vocab: List<LessonVocabItemDTO>,
    card: LessonVocabItemDTO,
    index: MutableIntState, silentElapsed: MutableLongState,
    readExample: MutableState<Boolean>, loop: MutableState<Boolean>, finished: MutableState<Boolean>,
    playing: MutableState<Boolean>, muted: MutableState<Boolean>,
) {
    // If the coroutine is cancelled during this wait, delay throws and the card is never advanced.
    delay(speechGapMs)
    // Kiểm tra lại trạng thái sau delay (người dùng có thể đã dừng trong lúc chờ).
    if (!playing.value || muted.value) return
    // Reached only when still playing and not muted after the full gap.
    advance(vocab, silentElapsed, index, playing, card, muted, readExample, loop, finished)
}
