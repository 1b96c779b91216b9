package com.evtaria.noryokudo.ui

import androidx.compose.runtime.MutableState
import com.evtaria.noryokudo.core.VocabDTO
import kotlinx.coroutines.delay

/** After the flash: drop the taken card, refill the deck if running low, redeal. */
suspend fun karutaGameReveal(
    flash: MutableState<String?>, deck: MutableState<List<VocabDTO>?>, card: VocabDTO,
    full: MutableState<List<VocabDTO>>, table: MutableState<List<VocabDTO>>, target: MutableState<VocabDTO?>,
) {
    delay(600)
    flash.value = null
    // Drops every deck entry sharing the taken term; under 6 left, the whole pool is reshuffled
    // in, taken card included.
    val nd = deck.value!!.filter { it.term != card.term }.let {
        if (it.size < 6) full.value.shuffled() else it
    }
    deck.value = nd
    // An empty deck skips the deal and leaves the table unchanged.
    if (nd.isNotEmpty()) karutaDeal(table, target, nd)
}
