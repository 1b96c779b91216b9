package com.evtaria.noryokudo.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.LessonItems
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.Vault
import com.evtaria.noryokudo.core.VaultItemState
import kotlinx.coroutines.launch

@Composable
fun ReviewScreen(vm: AppViewModel, lessonNo: Int? = null, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var deck by remember { mutableStateOf<List<VaultItemState>?>(null) }
    var idx by remember { mutableIntStateOf(0) }
    var flipped by remember { mutableStateOf(false) }
    var lessonTitle by remember { mutableStateOf<String?>(null) }
    // Example cache: "kind:key" -> (example, meaning). Filled when a lesson is loaded.
    val exampleCache = remember { mutableStateMapOf<String, Pair<String, String>>() }
    // Quiz mode: when ON, answer options are shown instead of flipping the card.
    var quizMode by remember { mutableStateOf(false) }
    var quizOptions by remember { mutableStateOf<List<String>?>(null) }
    var quizPicked by remember { mutableStateOf<Int?>(null) }
    var quizShownAt by remember { mutableStateOf(0L) }

    // Resets the review state and loads either the due items or the items of the given lesson.
    // A failed lesson load ends in an empty deck; a failed single upsert is skipped.
    fun loadDeck() {
        // Clearing the deck and index first shows the loading state and keeps an old index from
        // pointing past the end of the new deck.
        deck = null; idx = 0; flipped = false; lessonTitle = null
        scope.launch {
            deck = if (lessonNo == null) {
                Vault.due(limit = 60)
            } else {
                runCatching {
                    val w = NoryokudoApi.lessonWorkspace(vm.courseId, lessonNo)
                    w.vocab.forEach {
                        runCatching {
                            Vault.upsert("vocab", it.id, it.expr, it.reading, it.hv, it.meaning, vm.level)
                        }
                    }
                    w.kanji.forEach {
                        runCatching {
                            Vault.upsert("kanji", it.ch, it.ch, null, it.hv, it.meaning, vm.level)
                        }
                    }
                    w.grammar.forEach {
                        runCatching {
                            Vault.upsert("grammar", it.id, it.pattern, it.reading, null, it.meaning, vm.level)
                        }
                    }
                    // Keys use the same "kind:key" form as the example cache, in vocab, kanji,
                    // grammar order.
                    val keys = w.vocab.map { "vocab:" + it.id } +
                        w.kanji.map { "kanji:" + it.ch } +
                        w.grammar.map { "grammar:" + it.id }
                    LessonItems.record(vm.courseId, lessonNo, keys)
                    w.vocab.forEach {
                        if (it.exJa.isNotEmpty()) exampleCache["vocab:" + it.id] = it.exJa to it.exVi
                    }
                    w.kanji.forEach {
                        // A kanji without related words gets no cached example.
                        it.relatedWords?.firstOrNull()?.let { ex ->
                            exampleCache["kanji:" + it.ch] = (ex.expression + "（" + ex.reading + "）") to ex.meaning
                        }
                    }
                    // Set inside runCatching, so a failed load leaves the title null.
                    lessonTitle = "Bài " + lessonNo
                    // Seconds as a Double, e.g. 1700000000500 ms gives 1700000000.5. With due set
                    // to now, every lesson item is due at once.
                    val now = System.currentTimeMillis() / 1000.0
                    // The deck is built from the lesson data, not read back from the vault, so it
                    // still holds items whose upsert failed.
                    w.vocab.map { VaultItemState("vocab", it.id, it.expr, it.reading, it.hv, it.meaning, vm.level, due = now) } +
                        w.kanji.map { VaultItemState("kanji", it.ch, it.ch, null, it.hv, it.meaning, vm.level, due = now) } +
                        w.grammar.map { VaultItemState("grammar", it.id, it.pattern, it.reading, null, it.meaning, vm.level, due = now) }
                }.getOrDefault(emptyList())
            }
            // This runs only after the deck is assigned, so any quiz is dealt from the new deck.
            if (quizMode) dealQuiz()
        }
    }

}
