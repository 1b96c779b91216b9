package com.evtaria.noryokudo.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.evtaria.noryokudo.core.Conjugate
import com.evtaria.noryokudo.core.VocabDTO
import kotlinx.coroutines.delay

/** Resolve one conjugation-battle answer: damage the boss on a right answer, the player on a wrong one, advance. */
suspend fun conjugationBattleAnswer(
    v: VocabDTO, opt: String, form: Pair<String, String>, bossHp: MutableIntState, over: MutableState<Boolean>,
    playerHp: MutableIntState, round: MutableIntState, verbs: MutableState<List<VocabDTO>?>,
    prompt: MutableState<Pair<VocabDTO, Pair<String, String>>?>, options: MutableState<List<String>>,
    picked: MutableState<String?>, dealTick: MutableIntState,
) {
    val vPos = verbPos(v)
    // If conjugation throws or no form has this name, right stays null, so every option counts as
    // wrong.
    val r = runCatching { Conjugate.of(v.term, v.reading, vPos) }.getOrNull()
    val right = r?.forms?.firstOrNull { it.name == form.first }?.expression
    delay(400)
    // Boss loses 25 per hit and player 20 per miss; either reaching zero or below ends the battle.
    if (opt == right) { bossHp.value -= 25; if (bossHp.value <= 0) over.value = true }
    else { playerHp.value -= 20; if (playerHp.value <= 0) over.value = true }
    round.value += 1
    // Requires verbs to be loaded here; a null list throws.
    if (!over.value) newRound(verbs, prompt, options, picked, dealTick, verbs.value!!)
}
