package com.evtaria.noryokudo.ui

import androidx.compose.runtime.Composable

/**
 * Closes the lesson picker and selects [lesson]; review blocks are labelled "Khối", plain lessons "Bài".
 */
private fun onLessonPicked(
    lesson: com.evtaria.noryokudo.core.CourseLessonDTO,
    showLessonPicker: androidx.compose.runtime.MutableState<Boolean>,
    selectedLessonNo: androidx.compose.runtime.MutableIntState,
    selectedLessonLabel: androidx.compose.runtime.MutableState<String>,
) {
    showLessonPicker.value = false
    selectedLessonNo.intValue = lesson.lessonNo
    selectedLessonLabel.value =
        if (lesson.isReviewBlock) "Khối ${lesson.lessonNo}" else "Bài ${lesson.lessonNo}"
}

@Composable
private fun LessonPickerCancelButton(showLessonPicker: androidx.compose.runtime.MutableState<Boolean>) {
    androidx.compose.material3.TextButton(onClick = { showLessonPicker.value = false }) { androidx.compose.material3.Text("Đóng", color = DeepBlue) }
}

private fun onLevelFilterPicked(
    lv: String,
    levelFilter: androidx.compose.runtime.MutableState<String>,
) {
    levelFilter.value = lv
}

private fun onKindPicked(
    k: RapidKind,
    kind: androidx.compose.runtime.MutableState<RapidKind>,
) {
    kind.value = k
}

/**
 * Two-step handler: the first call reveals the answer and the next call moves on. While playing is
 * true, a revealed card is left as is and elapsed is not reset.
 */
private fun onNextStep(
    d: List<*>,
    flipped: androidx.compose.runtime.MutableState<Boolean>,
    playing: androidx.compose.runtime.MutableState<Boolean>,
    elapsed: androidx.compose.runtime.MutableLongState,
    idx: androidx.compose.runtime.MutableIntState,
    loopInfinite: androidx.compose.runtime.MutableState<Boolean>,
    finishedSession: androidx.compose.runtime.MutableState<Boolean>,
) {
    if (!flipped.value) {
        // Step 1: reveal answer.
        flipped.value = true
    } else if (!playing.value) {
        // Step 2: advance to next card.
        elapsed.longValue = 0L
        // With 3 cards, indexes 0 and 1 advance. At index 2 the deck either wraps to 0 or ends the
        // session. An empty list never advances, since 0 < -1 is false.
        if (idx.intValue < d.size - 1) {
            idx.intValue = idx.intValue + 1
        } else if (loopInfinite.value) {
            idx.intValue = 0
        } else {
            finishedSession.value = true
        }
    }
}
