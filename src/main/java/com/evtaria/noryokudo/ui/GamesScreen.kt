/*
 * Hosts three vocabulary games over the current level's word list, which is fetched once per level
 * and de-duplicated by term. GamesScreen picks a game by a string key and hands it the list. Each
 * game keeps its own remembered state, so leaving a game and entering it again starts it over.
 * Karuta and the conjugation battle keep their state in MutableState holders that they pass to
 * top-level functions, which change them from coroutines after a delay. The rush game keeps plain
 * remembered vars and a countdown effect. No game is offered until the list holds at least four
 * words.
 */
package com.evtaria.noryokudo.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.Conjugate
import com.evtaria.noryokudo.core.JaTts
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.VipGate
import com.evtaria.noryokudo.core.VocabDTO
import com.evtaria.noryokudo.core.vipActive
import com.evtaria.noryokudo.ui.theme.Gold
import com.evtaria.noryokudo.ui.theme.NKRadius
import com.evtaria.noryokudo.ui.theme.Sage
import com.evtaria.noryokudo.ui.theme.Vermillion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Trò chơi — Karuta (chạm lá bài đúng nghĩa), VocabRush (60 giây chọn nghĩa) và đấu trùm chia
 * động từ; bộ từ lấy theo level (có cổng VIP).
 */
@Composable
fun GamesScreen(vm: AppViewModel, onNeedPro: () -> Unit = {}) {
    val user by vm.user.collectAsState()
    var words by remember { mutableStateOf<List<VocabDTO>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Null shows the game menu; "karuta", "rush" or "battle" selects a game.
    var game by remember { mutableStateOf<String?>(null) }
    val vipLocked = VipGate.isLevelLocked(vm.level, user?.vipActive == true)

    // Keyed on the level; a locked level makes no request.
    LaunchedEffect(vm.level) {
        if (vipLocked) return@LaunchedEffect
        words = null; error = null
        // Duplicate terms are dropped, keeping the first entry for each, so no two cards or
        // choices share a term.
        runCatching { NoryokudoApi.searchVocab(level = vm.level) }
            .onSuccess { words = it.distinctBy { v -> v.term } }
            .onFailure { error = "Không tải được — kiểm tra kết nối" }
    }

    if (vipLocked) { LockedCard("Trò chơi", vm.level, onNeedPro); return }

    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp).verticalScroll(rememberScrollState())) {
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Back appears only inside a game. Clearing game removes the game from composition and
            // drops its remembered state.
            if (game != null) Icon(NkIcons.back, "Quay lại", Modifier.size(20.dp).clickable { game = null }, tint = Vermillion)
            Text(" Trò chơi · ${vm.level}", fontSize = 19.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(12.dp))
        val list = words
        when {
            error != null -> Text(error!!, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            list == null -> Box(Modifier.fillMaxWidth().padding(top = 40.dp), Alignment.Center) { CircularProgressIndicator(color = Vermillion) }
            // Fewer than four words shows this notice instead of the menu; the rush and battle
            // games each offer at most four choices.
            list.size < 4 -> Text("Chưa đủ từ vựng ${vm.level} để chơi", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            game == "karuta" -> KarutaGame(list)
            game == "rush" -> VocabRush(list)
            game == "battle" -> ConjugationBattle(list)
            else -> {
                GameCard(NkIcons.games, "Karuta", "Đọc nghĩa, chạm đúng lá bài — chuỗi đúng được thưởng") { game = "karuta" }
                GameCard(NkIcons.bolt, "VocabRush", "60 giây: chọn nghĩa đúng của thật nhiều từ") { game = "rush" }
                GameCard(NkIcons.battle, "Đấu trùm chia động từ", "Chia đúng thể để hạ trùm") { game = "battle" }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun GameCard(icon: ImageVector, title: String, desc: String, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable(onClick = onClick), shape = RoundedCornerShape(NKRadius.card),
        border = CardDefaults.outlinedCardBorder(false)) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = Vermillion)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(desc, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Icon(NkIcons.forward, contentDescription = null, tint = Vermillion)
        }
    }
}

/** A choice button tinted when picked: Sage for right, Vermillion for wrong, Gold while unknown. */
@Composable
private fun Choice(text: String, tint: Color?, enabled: Boolean = true, onClick: () -> Unit) {
    // A tint is drawn at 25% alpha over the card, and a null tint leaves the surface colour. A
    // disabled card ignores taps but keeps its tint.
    Card(
        Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(NKRadius.card),
        colors = CardDefaults.cardColors(containerColor = tint?.copy(alpha = 0.25f) ?: MaterialTheme.colorScheme.surface),
        border = CardDefaults.outlinedCardBorder(false),
    ) { Text(text, Modifier.padding(14.dp), fontSize = 16.sp) }
}

// ── Karuta ──

@Composable
private fun KarutaGame(words: List<VocabDTO>) {
    val scope = rememberCoroutineScope()
    val score = remember { mutableIntStateOf(0) }
    val streak = remember { mutableIntStateOf(0) }
    // Holds "ok:term" or "no:term" for the card just tapped. While it is set, every card is
    // disabled and that card is tinted.
    val flash = remember { mutableStateOf<String?>(null) }
    // The complete word list, kept to refill the deck when it runs low.
    val full = remember { mutableStateOf(words) }
    // Starts as a shuffled copy, and reveals shrink it as cards are taken.
    val deck = remember { mutableStateOf<List<VocabDTO>?>(words.shuffled()) }
    val table = remember { mutableStateOf<List<VocabDTO>>(emptyList()) }
    val target = remember { mutableStateOf<VocabDTO?>(null) }
    // Runs once on entry to deal the first table. Until it has run, target is null and nothing
    // below is composed.
    LaunchedEffect(Unit) { karutaDeal(table, target, deck.value!!) }
    val prompt = target.value ?: return

    Text("Điểm ${score.intValue} · chuỗi ${streak.intValue}", color = Vermillion, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    Card(Modifier.fillMaxWidth().padding(vertical = 10.dp), shape = RoundedCornerShape(NKRadius.card)) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(prompt.meaning, Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Medium)
            // Speaks the reading, or the term where the reading is empty.
            IconButton(onClick = { JaTts.speak(prompt.reading.ifEmpty { prompt.term }) }) { Icon(NkIcons.speak, null, tint = Vermillion) }
        }
    }
    // Lays the table out in rows of two, so six cards make three rows, each card taking half the
    // row width.
    table.value.chunked(2).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            row.forEach { card ->
                val f = flash.value
                Box(Modifier.weight(1f)) {
                    // A new guess handler is built for each card on every recomposition and
                    // captures the prompt of that moment.
                    Choice(card.term, when (f) { "ok:${card.term}" -> Sage; "no:${card.term}" -> Vermillion; else -> null }, enabled = f == null,
                        onClick = KarutaGameGuess(card, prompt, scope, score, streak, flash, deck, full, table, target))
                }
            }
        }
    }
}

/** Lays up to six distinct cards of the deck on the table and picks the one to call. */
fun karutaDeal(table: MutableState<List<VocabDTO>>, target: MutableState<VocabDTO?>, deck: List<VocabDTO>) {
    // The deck is already shuffled, so this takes the first six distinct terms in deck order and
    // shuffles their positions. The target is picked from those, so it is always on the table.
    table.value = deck.distinctBy { it.term }.take(6).shuffled()
    target.value = table.value.random()
}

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
    /**
     * Compares by term rather than by object, matching how decks and tables are de-duplicated.
     */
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
            // A miss leaves deck, table and target as they are, so the same prompt stays up.
            scope.launch { karutaGameClear(flash) }
        }
    }
}

/** After the flash: drop the taken card, refill the deck if running low, redeal. */
suspend fun karutaGameReveal(
    flash: MutableState<String?>, deck: MutableState<List<VocabDTO>?>, card: VocabDTO,
    full: MutableState<List<VocabDTO>>, table: MutableState<List<VocabDTO>>, target: MutableState<VocabDTO?>,
) {
    // Keeps the hit flash up, with all cards disabled, for 600 ms.
    delay(600)
    flash.value = null
    // Drops every deck entry sharing the taken term; under 6 left, the whole pool is reshuffled
    // in, taken card included.
    val newDeck = deck.value!!.filter { it.term != card.term }.let {
        if (it.size < 6) full.value.shuffled() else it
    }
    deck.value = newDeck
    // An empty deck skips the deal and leaves the table unchanged.
    if (newDeck.isNotEmpty()) karutaDeal(table, target, newDeck)
}

/** Wrong answer: clear the flash shortly. */
suspend fun karutaGameClear(flash: MutableState<String?>) {
    // The miss flash stays up for 500 ms before being reset.
    delay(500)
    flash.value = null
}

// ── VocabRush ──

@Composable
private fun VocabRush(words: List<VocabDTO>) {
    // Incremented by the replay button; as the effect's key it restarts the round.
    var run by remember { mutableIntStateOf(0) }
    var left by remember { mutableIntStateOf(60) }
    var score by remember { mutableIntStateOf(0) }
    var word by remember { mutableStateOf<VocabDTO?>(null) }
    var options by remember { mutableStateOf<List<String>>(emptyList()) }
    // Picks any word, with repeats allowed. The options are its meaning plus up to three other
    // distinct meanings, in random order. A list with fewer than four distinct meanings gives
    // fewer options.
    fun next() {
        val w = words.random()
        word = w
        options = (listOf(w.meaning) + words.map { it.meaning }.filter { it != w.meaning }.distinct().shuffled().take(3)).shuffled()
    }
    LaunchedEffect(run) {
        // Resets time and score and shows the first word, then ticks once a second until zero.
        // Only the timer ends a round.
        left = 60; score = 0; next()
        while (left > 0) { delay(1000); left-- }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(NkIcons.timer, null, Modifier.size(16.dp), tint = Vermillion)
        Text(" ${left}s", fontSize = 14.sp)
        Spacer(Modifier.weight(1f))
        Text("Điểm $score", color = Vermillion, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
    // Fraction of the 60 seconds left; 45 left fills 0.75.
    LinearProgressIndicator(progress = { left / 60f }, Modifier.fillMaxWidth().padding(vertical = 8.dp), color = Gold)
    // Nothing below is composed until the effect has called next.
    val w = word ?: return
    if (left == 0) {
        Text("Hết giờ! Bạn được $score điểm", Modifier.padding(vertical = 16.dp), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Button(onClick = { run++ }, colors = ButtonDefaults.buttonColors(containerColor = Vermillion)) { Text("Chơi lại") }
        return
    }
    Text(w.term, Modifier.fillMaxWidth().padding(vertical = 16.dp), fontSize = 34.sp, fontWeight = FontWeight.Bold)
    // Each tap scores one if the meaning matches, then moves straight to a new word with no
    // feedback. A wrong tap costs only time.
    options.forEach { o -> Choice(o, null) { if (o == w.meaning) score += 1; next() } }
}

// ── Đấu trùm chia động từ ──

@Composable
private fun ConjugationBattle(words: List<VocabDTO>) {
    val scope = rememberCoroutineScope()
    // Replay counter; a new value restarts the battle effect.
    var game by remember { mutableIntStateOf(0) }
    val bossHp = remember { mutableIntStateOf(100) }
    val playerHp = remember { mutableIntStateOf(100) }
    val over = remember { mutableStateOf(false) }
    val round = remember { mutableIntStateOf(1) }
    val verbs = remember { mutableStateOf<List<VocabDTO>?>(null) }
    val prompt = remember { mutableStateOf<Pair<VocabDTO, Pair<String, String>>?>(null) }
    val options = remember { mutableStateOf<List<String>>(emptyList()) }
    val picked = remember { mutableStateOf<String?>(null) }
    // newRound increments it once per deal.
    val dealTick = remember { mutableIntStateOf(0) }
    // Resets both health bars and the round, then deals. The verb list is filtered only on the
    // first run, and replays reuse verbs.value. A word is kept when Conjugate.of returns non-null
    // for it without throwing.
    LaunchedEffect(game) {
        bossHp.intValue = 100; playerHp.intValue = 100; over.value = false; round.intValue = 1
        val vs = verbs.value ?: words.filter { runCatching { Conjugate.of(it.term, it.reading, verbPos(it)) }.getOrNull() != null }
        // An empty filter result is stored so the no-verbs message shows. Otherwise newRound
        // stores the list as it deals.
        if (vs.isEmpty()) verbs.value = vs else newRound(verbs, prompt, options, picked, dealTick, vs)
    }
    if (verbs.value?.isEmpty() == true) { Text("Level này chưa có động từ để đấu", fontSize = 13.sp); return }
    // Nothing below is composed until the first round is dealt.
    val (v, form) = prompt.value ?: return

    Text("Trùm ${bossHp.intValue}/100", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    LinearProgressIndicator(progress = { bossHp.intValue / 100f }, Modifier.fillMaxWidth().padding(vertical = 4.dp), color = Vermillion)
    Text("Bạn ${playerHp.intValue}/100", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    LinearProgressIndicator(progress = { playerHp.intValue / 100f }, Modifier.fillMaxWidth().padding(vertical = 4.dp), color = Sage)
    if (over.value) {
        // round has already moved past the final answer, so subtracting one gives the number of
        // answers: four straight hits leave round at 5 and show 4.
        Text(if (bossHp.intValue <= 0) "Bạn đã hạ trùm sau ${round.intValue - 1} lượt!" else "Thua rồi — luyện thêm nhé",
            Modifier.padding(vertical = 16.dp), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Button(onClick = { game++ }, colors = ButtonDefaults.buttonColors(containerColor = Vermillion)) { Text("Đấu lại") }
        return
    }
    Text("Lượt ${round.intValue}", Modifier.padding(top = 12.dp), color = Vermillion, fontSize = 13.sp)
    Text(v.term, fontSize = 30.sp, fontWeight = FontWeight.Bold)
    Text(form.second, Modifier.padding(bottom = 8.dp), fontSize = 15.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    options.value.forEach { opt ->
        Choice(opt, if (picked.value == opt) Gold else null, enabled = picked.value == null) {
            picked.value = opt
            // Scoring runs in a coroutine, so the Gold tint shows during its delay.
            scope.launch { conjugationBattleAnswer(v, opt, form, bossHp, over, playerHp, round, verbs, prompt, options, picked, dealTick) }
        }
    }
}

/** The POS tags the conjugator reads for a word; an untagged word is tried as a verb. */
fun verbPos(v: VocabDTO): List<String> = v.pos.ifEmpty { listOf("verb") }

/** Deals a round: a verb of the list, one of its forms (name to label), the right form among three others of the same verb. */
suspend fun newRound(
    verbs: MutableState<List<VocabDTO>?>, prompt: MutableState<Pair<VocabDTO, Pair<String, String>>?>,
    options: MutableState<List<String>>, picked: MutableState<String?>, dealTick: MutableIntState, list: List<VocabDTO>,
) {
    verbs.value = list
    val v = list.random()
    // Every form except "dictionary" can be asked. If the verb's conjugation fails or yields only
    // that form, the deal stops here without changing prompt, options or picked.
    val forms = runCatching { Conjugate.of(v.term, v.reading, verbPos(v)) }.getOrNull()?.forms.orEmpty().filter { it.name != "dictionary" }
    val f = forms.randomOrNull() ?: return
    // The prompt pairs the verb with the form name and its display label. The label is looked up
    // in CONJ_FORMS and falls back to the name itself.
    prompt.value = v to (f.name to (CONJ_FORMS[f.name] ?: f.name))
    // The distractors are other forms of the same verb. Expressions equal to the right one are
    // excluded and repeats collapsed, so a verb with few distinct forms yields fewer than four
    // options.
    options.value = (listOf(f.expression) + forms.map { it.expression }.filter { it != f.expression }.distinct().shuffled().take(3)).shuffled()
    // Clearing picked re-enables the options for the new round.
    picked.value = null
    dealTick.intValue += 1
}

/** Resolve one conjugation-battle answer: damage the boss on a right answer, the player on a wrong one, advance. */
suspend fun conjugationBattleAnswer(
    v: VocabDTO, opt: String, form: Pair<String, String>, bossHp: MutableIntState, over: MutableState<Boolean>,
    playerHp: MutableIntState, round: MutableIntState, verbs: MutableState<List<VocabDTO>?>,
    prompt: MutableState<Pair<VocabDTO, Pair<String, String>>?>, options: MutableState<List<String>>,
    picked: MutableState<String?>, dealTick: MutableIntState,
) {
    // If conjugation throws or no form has this name, right stays null, so every option counts as
    // wrong.
    val r = runCatching { Conjugate.of(v.term, v.reading, verbPos(v)) }.getOrNull()
    val right = r?.forms?.firstOrNull { it.name == form.first }?.expression
    // The pause lets the Gold pick show before the health bars change.
    delay(400)
    // Boss loses 25 per hit and player 20 per miss; either reaching zero or below ends the battle.
    if (opt == right) { bossHp.value -= 25; if (bossHp.value <= 0) over.value = true }
    else { playerHp.value -= 20; if (playerHp.value <= 0) over.value = true }
    // Advances even on the final answer, which is why the end text subtracts one.
    round.value += 1
    // Requires verbs to be loaded here; a null list throws.
    if (!over.value) newRound(verbs, prompt, options, picked, dealTick, verbs.value!!)
}
