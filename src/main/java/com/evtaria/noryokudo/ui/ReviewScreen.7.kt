package com.evtaria.noryokudo.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.CourseLessonDTO
import kotlinx.coroutines.CoroutineScope

/**
 * Picking a lesson closes the picker, then loads the deck for that lesson's lessonNo. Every state
 * holder is passed straight through to loadDeck.
 */
private fun onLessonPicked(
    lesson: CourseLessonDTO,
    lessonPicker: MutableState<Boolean>, scope: CoroutineScope, deckState: MutableState<List<VocabDeckItemDTO>>, idx: MutableIntState,
    flippedState: MutableState<Boolean>, lessonTitleState: MutableState<String>,
    vm: AppViewModel,
    exampleCache: SnapshotStateMap<Long, ConversationExampleDTO?>,
    quizModeState: MutableState<Boolean>, quizOptionsState: MutableState<List<String>>,
    quizPickedState: MutableState<Int>, quizShownAtState: MutableState<Long>,
) {
    // The picker is hidden before loadDeck is called, so it stays closed even if the load fails.
    setLessonPickerVisible(lessonPicker, false)
    loadDeck(
        scope, deckState, idx, flippedState, lessonTitleState, vm, exampleCache,
        quizModeState, quizOptionsState, quizPickedState, quizShownAtState,
        lesson.lessonNo,
    )
}

/**
 * Closes the picker without loading a deck, so the current deck is left as it is.
 */
@Composable
fun CloseLessonPickerButton(lessonPicker: MutableState<Boolean>) {
    TextButton(onClick = { setLessonPickerVisible(lessonPicker, false) }) {}
}

/**
 * These helpers only get or set MutableState.value. A read during composition subscribes the
 * caller, and a write recomposes those readers.
 */
private fun readIssue(issueState: MutableState<String>): String = issueState.value

private fun writeIssue(issueState: MutableState<String>, s: String) {
    issueState.value = s
}

private fun readNote(noteState: MutableState<String>): String = noteState.value

private fun writeNote(noteState: MutableState<String>, s: String) {
    noteState.value = s
}

private fun readSending(sendingState: MutableState<Boolean>): Boolean = sendingState.value

private fun writeSending(sendingState: MutableState<Boolean>, z: Boolean) {
    sendingState.value = z
}

private fun readSent(sentState: MutableState<Boolean>): Boolean = sentState.value

private fun writeSent(sentState: MutableState<Boolean>, z: Boolean) {
    sentState.value = z
}

private fun readError(errorState: MutableState<String>): String = errorState.value

private fun writeError(errorState: MutableState<String>, s: String) {
    errorState.value = s
}
