package com.evtaria.noryokudo.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.evtaria.noryokudo.core.LessonItems
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.Vault
import com.evtaria.noryokudo.core.VaultItemState

/** Build deck for the chosen kind. */
private suspend fun buildDeck(
    effLevel: String,
    effCourse: String,
    lessonNo: MutableIntState,
    exampleCache: SnapshotStateMap<String, Pair<String, String>>,
    kind: MutableState<RapidKind>,
    levelFilter: MutableState<String?>,
): List<VaultItemState> {
  val lv = effLevel
  // A negative lesson number means no lesson target.
  val ln = lessonNo.intValue
  // Lesson target → store lesson content in Vault (for SRS) AND give a
  // contextual example sentence per item, then drill THAT lesson.
  if (ln >= 0) {
    val k = effCourse
    val ws = NoryokudoApi.lessonWorkspace(k, ln)
    // Each upsert is wrapped on its own, so one failing item is skipped without stopping the other
    // saves or the deck.
    ws.vocab.forEach { runCatching { Vault.upsert("vocab", it.id, it.expr, it.reading, it.hv, it.meaning, lv) } }
    ws.kanji.forEach { runCatching { Vault.upsert("kanji", it.ch, it.ch, null, it.hv, it.meaning, lv) } }
    ws.grammar.forEach { runCatching { Vault.upsert("grammar", it.id, it.pattern, it.reading, null, it.meaning, lv) } }
    // Record the item keys of THIS lesson.
    LessonItems.record(k, lessonNo.intValue,
      (ws.vocab.map { "vocab:${it.id}" } + ws.kanji.map { "kanji:${it.ch}" } +
       ws.grammar.map { "grammar:${it.id}" }))
    ws.vocab.forEach { if (it.exJa.isNotEmpty()) exampleCache["vocab:${it.id}"] = it.exJa to it.exVi }
    // Kanji examples use the first related word as expression（reading）; kanji without related
    // words get no cached example.
    ws.kanji.forEach { d -> d.relatedWords?.firstOrNull()?.let { r ->
      exampleCache["kanji:${d.ch}"] = "${r.expression}\uff08${r.reading}\uff09" to r.meaning } }
    val nowS = System.currentTimeMillis() / 1000.0
    // Lesson cards are built from the workspace rather than read back from Vault, with dueAt set
    // to now in seconds so every card is due.
    val items = ws.vocab.map { VaultItemState("vocab", it.id, it.expr, it.reading, it.hv, it.meaning, lv, dueAt = nowS) } +
      ws.kanji.map { VaultItemState("kanji", it.ch, it.ch, null, it.hv, it.meaning, lv, dueAt = nowS) } +
      ws.grammar.map { VaultItemState("grammar", it.id, it.pattern, it.reading, null, it.meaning, lv, dueAt = nowS) }
    return items.filter { kind.value.matches(it.itemType) }
  }
  // Due items are capped at 200; if none match, the free drill below takes at most 60.
  val due = Vault.due(levelFilter.value, kind.value.itemType, 200).filter { kind.value.matches(it.itemType) }
  if (due.isNotEmpty()) return due.shuffled()
  // Free-drill fallback: any Vault items matching the kind (random).
  return Vault.all().filter {
    (levelFilter.value == null || it.level == levelFilter.value) && kind.value.matches(it.itemType)
  }.shuffled().take(60)
}
