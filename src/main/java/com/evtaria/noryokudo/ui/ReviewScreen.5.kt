package com.evtaria.noryokudo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.VaultItemState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.min

// Quiz answer handling, the card's dropdown menu items, and the progress calculation.

private fun pickQuiz(
    scope: CoroutineScope,
    quizPicked: MutableState<Int?>,
    deck: MutableState<List<VaultItemState>?>,
    idx: MutableIntState,
    quizOptions: MutableState<List<String>>,
    quizShownAt: MutableState<Long>,
    vm: AppViewModel,
    flipped: MutableState<Boolean>,
    quizMode: MutableState<Boolean>,
    choice: Int,
) {
    if (quizPicked.value != null) return
    val d = deck.value ?: return
    val cur = d.getOrNull(idx.value) ?: return
    // Set before the delayed launch so taps during the 850 ms feedback pause hit the guard above
    // and are ignored.
    quizPicked.value = choice
    // An out-of-range choice yields null and counts as wrong.
    val correct = quizOptions.value.getOrNull(choice) == cur.meaningVi
    val ms = System.currentTimeMillis() - quizShownAt.value
    // For example, 2500 ms is 2.5 s, so a correct answer rates 4; 9000 ms rates 2.
    val secs = ms / 1000.0
    // Faster correct answers earn a higher rating; wrong answers always rate 1
    val rating = if (!correct) 1 else when {
        secs < 3.5 -> 4
        secs < 9.0 -> 3
        else -> 2
    }
    // brief feedback before advancing
    scope.launch {
        delay(850)
        // Rates the card captured at tap time, not whatever idx points to after the delay.
        rate(scope, vm, deck, idx, flipped, quizMode, quizOptions, quizPicked, quizShownAt, cur, rating)
    }
}

@Composable
private fun ColumnScope.reviewCardMenu(
    cur: VaultItemState,
    scope: CoroutineScope,
    vm: AppViewModel,
    cardMenu: MutableState<Boolean>,
    reportTarget: MutableState<VaultItemState?>,
    deck: MutableState<List<VaultItemState>?>,
    flipped: MutableState<Boolean>,
) {
    DropdownMenuItem(
        text = { Text(Strings.text(LocaleKey.BtnReportContent)) },
        onClick = { reviewCardReport(cur, cardMenu, reportTarget) },
    )
    DropdownMenuItem(
        text = { Text(Strings.text(LocaleKey.TabDelete)) },
        onClick = { reviewCardDelete(cur, cardMenu, scope, vm, deck, flipped) },
    )
}

private fun reviewCardReport(
    cur: VaultItemState,
    cardMenu: MutableState<Boolean>,
    reportTarget: MutableState<VaultItemState?>,
) {
    cardMenu.value = false
    reportTarget.value = cur
}

private fun reviewCardDelete(
    cur: VaultItemState,
    cardMenu: MutableState<Boolean>,
    scope: CoroutineScope,
    vm: AppViewModel,
    deck: MutableState<List<VaultItemState>?>,
    flipped: MutableState<Boolean>,
) {
    cardMenu.value = false
    deleteCard(scope, vm, deck, flipped, cur)
}

/**
 * Clamping keeps progress at most 1.0 once idx runs past the end, e.g. idx 12 of 10 gives 1.0, idx
 * 3 of 10 gives 0.3. An empty list gives 0/0, which is NaN.
 */
private fun reviewProgress(d: List<VaultItemState>, idx: MutableIntState): Float =
    min(idx.value, d.size).toFloat() / d.size
