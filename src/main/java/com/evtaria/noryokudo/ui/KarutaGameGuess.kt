package com.evtaria.noryokudo.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.evtaria.noryokudo.core.VocabDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The guess handler for a karuta card: score/streak on a hit, flash + redeal, or clear the miss. */
class KarutaGameGuess(
    private val card: VocabDTO,
    private val prompt: VocabDTO,
    private val scope: CoroutineScope,
    private val score: MutableIntState,
    private val streak: MutableIntState,
    private val flash: MutableState<String?>,
    private val deck: MutableState<List<VocabDTO>?>,
    private val full: MutableState<List<VocabDTO>>,
    private val table: MutableState<List<VocabDTO>>,
    private val target: MutableState<VocabDTO?>,
) : () -> Unit {
    override fun invoke() {
        if (card.term == prompt.term) {
            // Bonus uses the streak before incrementing: streak 3 scores 10 + 6 = 16, then streak
            // becomes 4.
            score.value += 10 + streak.value * 2; streak.value += 1; flash.value = "ok:${card.term}"
            // Runs in scope so invoke returns at once; the card leaves the deck only after the
            // reveal delay.
            scope.launch { karutaGameReveal(flash, deck, card, full, table, target) }
        } else {
            // A miss resets the streak, so the next hit scores the base 10.
            streak.value = 0; flash.value = "no:${card.term}"
            scope.launch { karutaGameClear(flash) }
        }
    }
}
