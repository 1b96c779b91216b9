package com.evtaria.noryokudo.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.SessionStore
import com.evtaria.noryokudo.core.StreakStore
import com.evtaria.noryokudo.core.SyncStore
import com.evtaria.noryokudo.core.Vault
import com.evtaria.noryokudo.core.VaultItemState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Fetch 1 ví dụ thật (vocab: exJa/exVi; kanji: relatedWords[0]) — cache theo itemType:itemKey. */
private suspend fun ensureExample(cache: SnapshotStateMap<String, Pair<String, String>>, card: VaultItemState) {
  val ck = "${card.itemType}:${card.itemKey}"
  if (cache[ck] != null) return
  val ex = runCatching {
    when (card.itemType) {
      "kanji" -> NoryokudoApi.searchKanji(card.termDisplay, limit = 5)
        .firstOrNull { it.ch == card.termDisplay }?.relatedWords?.firstOrNull()
        ?.let { (it.expression + "（" + it.reading + "）") to it.meaning }
      "vocab" -> NoryokudoApi.searchVocab(card.termDisplay, limit = 5, exactKanaPrecedence = true)
        .firstOrNull { it.expression == card.termDisplay || it.reading == card.termDisplay }
        ?.takeIf { it.exJa.isNotEmpty() }?.let { it.exJa to it.exVi }
      else -> null
    }
  }.getOrNull()
  // Only a found example is stored; a miss or error leaves no entry, so the next call fetches
  // again.
  if (ex != null) cache[ck] = ex
}

/**
 * Chấm điểm: apply algorithm local + ghi vào queue sync trong nền,
 * card sau hiện ngay không chờ kết quả.
 */
private fun rate(
  scope: CoroutineScope, vm: AppViewModel,
  deck: MutableState<List<VaultItemState>?>, idx: MutableIntState, flipped: MutableState<Boolean>,
  quizMode: MutableState<Boolean>, quizOptions: MutableState<List<String>>,
  quizPicked: MutableState<Int?>, quizShownAt: MutableState<Long>,
  card: VaultItemState, rating: Int,
) {
  // Runs in the background; the deck advances below without waiting, so the next card shows at
  // once.
  scope.launch {
    // A failed local review is ignored; enqueue, streak and due refresh still run.
    runCatching { Vault.review(card.itemType, card.itemKey, card.termDisplay, card.level, rating) }
    SyncStore.enqueue("${card.itemType}:${card.itemKey}", ratingName(rating))
    StreakStore.recordReview()
    vm.refreshDue()
  }
  // "again" → đưa card về cuối deck để ôn lại trong phiên.
  if (rating == 1) deck.value = deck.value?.plus(card)
  idx.intValue = idx.intValue + 1
  flipped.value = false
  if (quizMode.value) dealQuiz(deck, idx, quizOptions, quizPicked, quizShownAt)
}

private fun deleteCard(
  scope: CoroutineScope, vm: AppViewModel,
  deck: MutableState<List<VaultItemState>?>, flipped: MutableState<Boolean>,
  card: VaultItemState,
) {
  val itemId = "${card.itemType}:${card.itemKey}"
  // Xoá cloud rồi local (bỏ qua lỗi), sau đó bỏ card khỏi deck.
  scope.launch {
    // Cloud errors are ignored so the local delete still happens.
    runCatching { NoryokudoApi.deleteCard(SessionStore.userId, itemId) }
    runCatching { Vault.delete(card.itemType, card.itemKey) }
    // Matches on type and key, so every copy goes, including ones re-added by rating 1.
    deck.value = deck.value?.filterNot { it.itemType == card.itemType && it.itemKey == card.itemKey }
    flipped.value = false
    vm.refreshDue()
  }
}
