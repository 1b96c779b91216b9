package com.evtaria.noryokudo.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.evtaria.noryokudo.core.JaTts
import com.evtaria.noryokudo.core.KanjiDTO
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.VaultItemState
import com.evtaria.noryokudo.core.VocabDTO

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RapidScreen(
    vaultItems: List<VaultItemState>,
    injectSeq: Int,
    injectedVocab: VocabDTO?,
    injectedKanji: KanjiDTO?,
    onOpenConfig: () -> Unit,
    onNavigateToSearch: () -> Unit,
    onSetPendingLookup: (String) -> Unit,
    onRemoveFromVault: (String, String, String) -> Unit,
    onMarkUnknown: (String, String) -> Unit,
) {
    var deck by remember { mutableStateOf<List<VaultItemState>?>(null) }
    var idx by remember { mutableIntStateOf(0) }
    val imageCache = remember { mutableStateMapOf<String, String?>() } // khóa mục -> đường dẫn ảnh
    val exampleCache = remember { mutableStateMapOf<String, Pair<String, String>>() } // "loại:khóa" -> (ví dụ Ja, Vi)
    var playing by remember { mutableStateOf(false) }
    var muted by remember { mutableStateOf(false) } // tắt tiếng
    val lifecycleOwner = LocalLifecycleOwner.current

    // Nạp ảnh + ví dụ mỗi mục. Kanji: ảnh (/assets/kanji/X.png) + từ liên quan đầu tiên.
    suspend fun ensureExtras(item: VaultItemState) {
        // Skips only when both caches hold non-null values. A vocab item whose image resolves to
        // null still counts as missing here.
        if (imageCache[item.itemKey] != null && exampleCache["${item.itemType}:${item.itemKey}"] != null) return
        if (item.itemType == "kanji") {
            // The kanji image path is built from the character itself, with no network call.
            if (imageCache[item.itemKey] == null) imageCache[item.itemKey] = "/assets/kanji/${item.termDisplay}.png"
            if (exampleCache["${item.itemType}:${item.itemKey}"] == null)
                // A failed search or no exact character match leaves the example unset, so a later
                // call tries again.
                runCatching {
                    val known = NoryokudoApi.searchKanji(item.termDisplay, limit = 5)
                        .firstOrNull { it.ch == item.termDisplay }
                    known?.relatedWords?.firstOrNull()?.let {
                        "${it.expression}（${it.reading}）" to it.meaning
                    }
                }.getOrNull()?.let { exampleCache["${item.itemType}:${item.itemKey}"] = it }
            return
        }
        if (item.itemType != "vocab") return
        // A failed search, or no result whose expression or reading equals the term, returns with
        // both caches untouched.
        val vocab = runCatching {
            NoryokudoApi.searchVocab(item.termDisplay, limit = 5, withExamples = true)
                .firstOrNull { it.expression == item.termDisplay || it.reading == item.termDisplay }
        }.getOrNull() ?: return
        if (imageCache[item.itemKey] == null) imageCache[item.itemKey] = vocab.imageUrls.firstOrNull()
        // An empty Japanese example is never stored.
        if (exampleCache["${item.itemType}:${item.itemKey}"] == null && vocab.exJa.isNotEmpty())
            exampleCache["${item.itemType}:${item.itemKey}"] = vocab.exJa to vocab.exVi
    }

    // Đọc từ của thẻ hiện tại, rồi câu ví dụ (bỏ phần trong ngoặc), trừ khi đang tắt tiếng.
    fun speakCurrent() {
        val c = deck?.getOrNull(idx) ?: return
        if (muted) return
        // Falls back to termDisplay when the reading is null or empty.
        val word = if (c.reading.isNullOrEmpty()) c.termDisplay else c.reading
        // Kanji examples are stored as "expression（reading）", so "学校（がっこう）" is spoken as "学校". An
        // example equal to the term is dropped so the word is not read twice.
        val ex = exampleCache["${c.itemType}:${c.itemKey}"]?.first
            ?.takeIf { it.isNotEmpty() && it != c.termDisplay }
            ?.substringBefore("（")
        JaTts.speakSequence(listOfNotNull(word, ex))
    }

    var resumeOnReturn by remember { mutableStateOf(false) }

    // Rời màn hình thì tạm dừng tự phát và dừng đọc; quay lại thì phát tiếp nếu trước đó đang phát.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    // Saves playing before clearing it so ON_START can restore auto-play.
                    resumeOnReturn = playing
                    playing = false
                    JaTts.stop()
                }
                Lifecycle.Event.ON_START -> {
                    if (resumeOnReturn) {
                        playing = true
                        resumeOnReturn = false
                    }
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Also runs when lifecycleOwner changes, so an old lifecycle never keeps this observer.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}
