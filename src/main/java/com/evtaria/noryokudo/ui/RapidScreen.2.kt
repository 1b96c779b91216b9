package com.evtaria.noryokudo.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.evtaria.noryokudo.core.CourseLessonDTO
import com.evtaria.noryokudo.core.VaultItemState

// Small read and write functions that access the delegated state values used by the screen.

private fun readDeck(deckDelegate: MutableState<List<VaultItemState>>) = deckDelegate.value

/**
 * The deck is only ever swapped as a whole list. Compose sees a change when a new list is assigned
 * to value, not when the contents of the current list change.
 */
private fun writeDeck(deckDelegate: MutableState<List<VaultItemState>>, value: List<VaultItemState>) {
    deckDelegate.value = value
}

/**
 * intValue reads the primitive directly, without boxing. A read made during composition makes that
 * composition run again after the next write.
 */
private fun readIdx(idxDelegate: MutableIntState) = idxDelegate.intValue

private fun writeIdx(idxDelegate: MutableIntState, value: Int) {
    idxDelegate.intValue = value
}

private fun readFlipped(flippedDelegate: MutableState<Boolean>) = flippedDelegate.value

private fun writeFlipped(flippedDelegate: MutableState<Boolean>, value: Boolean) {
    flippedDelegate.value = value
}

private fun readPlaying(playingDelegate: MutableState<Boolean>) = playingDelegate.value

private fun writePlaying(playingDelegate: MutableState<Boolean>, value: Boolean) {
    playingDelegate.value = value
}

private fun readMuted(mutedDelegate: MutableState<Boolean>) = mutedDelegate.value

private fun writeMuted(mutedDelegate: MutableState<Boolean>, value: Boolean) {
    mutedDelegate.value = value
}

private fun readLoop(loopDelegate: MutableState<Boolean>) = loopDelegate.value

private fun writeLoop(loopDelegate: MutableState<Boolean>, value: Boolean) {
    loopDelegate.value = value
}

private fun readFinished(finishedDelegate: MutableState<Boolean>) = finishedDelegate.value

private fun writeFinished(finishedDelegate: MutableState<Boolean>, value: Boolean) {
    finishedDelegate.value = value
}

/**
 * floatValue is the unboxed read for the interval. Like the other state reads, it subscribes the
 * composition that calls it.
 */
private fun readIntervalSec(intervalSecDelegate: MutableFloatState) = intervalSecDelegate.floatValue

private fun writeIntervalSec(intervalSecDelegate: MutableFloatState, value: Float) {
    intervalSecDelegate.floatValue = value
}

/**
 * longValue keeps the elapsed counter unboxed.
 */
private fun readElapsed(elapsedDelegate: MutableLongState) = elapsedDelegate.longValue

private fun writeElapsed(elapsedDelegate: MutableLongState, value: Long) {
    elapsedDelegate.longValue = value
}

private fun readLevelFilter(levelFilterDelegate: MutableState<String>) = levelFilterDelegate.value

private fun writeLevelFilter(levelFilterDelegate: MutableState<String>, value: String) {
    levelFilterDelegate.value = value
}

private fun readKind(kindDelegate: MutableState<RapidKind>) = kindDelegate.value

private fun writeKind(kindDelegate: MutableState<RapidKind>, value: RapidKind) {
    kindDelegate.value = value
}

private fun readLessonNo(lessonNoDelegate: MutableIntState) = lessonNoDelegate.intValue

private fun writeLessonNo(lessonNoDelegate: MutableIntState, value: Int) {
    lessonNoDelegate.intValue = value
}

private fun readLessonLabel(lessonLabelDelegate: MutableState<String>) = lessonLabelDelegate.value

private fun writeLessonLabel(lessonLabelDelegate: MutableState<String>, value: String) {
    lessonLabelDelegate.value = value
}

private fun readLessonPicker(lessonPickerDelegate: MutableState<Boolean>) = lessonPickerDelegate.value

private fun writeLessonPicker(lessonPickerDelegate: MutableState<Boolean>, value: Boolean) {
    lessonPickerDelegate.value = value
}

/**
 * Like the deck, the picker lessons must be replaced with a new list for readers to be updated.
 */
private fun readPickerLessons(pickerLessonsDelegate: MutableState<List<CourseLessonDTO>>) =
    pickerLessonsDelegate.value

private fun writePickerLessons(
    pickerLessonsDelegate: MutableState<List<CourseLessonDTO>>,
    value: List<CourseLessonDTO>,
) {
    pickerLessonsDelegate.value = value
}
