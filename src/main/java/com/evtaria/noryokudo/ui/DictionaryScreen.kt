/*
 * Searches vocabulary, kanji or grammar through NoryokudoApi and shows the results as a list, or
 * one entry in detail. DictionaryScreen holds the query, kind and level, and a debounced
 * LaunchedEffect turns them into raw DTO results; entryOf converts each result into an Entry that
 * the list and EntryDetail share. Choosing a result replaces the list with EntryDetail. That view
 * saves through SavedStore, adds to the review Vault and, for a kanji, builds a tree of its parts
 * with pieceNode. PieceRow draws that tree recursively, and tapping a part that resolved to a
 * kanji opens that kanji as the new detail.
 */
package com.evtaria.noryokudo.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.GrammarDTO
import com.evtaria.noryokudo.core.JaTts
import com.evtaria.noryokudo.core.KanjiDTO
import com.evtaria.noryokudo.core.KanjiIds
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.RadicalPieceDTO
import com.evtaria.noryokudo.core.SavedStore
import com.evtaria.noryokudo.core.Vault
import com.evtaria.noryokudo.core.VipGate
import com.evtaria.noryokudo.core.VocabDTO
import com.evtaria.noryokudo.core.vipActive
import com.evtaria.noryokudo.ui.theme.NKRadius
import com.evtaria.noryokudo.ui.theme.Sage
import com.evtaria.noryokudo.ui.theme.Vermillion
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each pair is a kind id and its chip label; the id picks which search runs and ends up in
 * Entry.kind.
 */
private val KINDS = listOf("vocab" to "Từ vựng", "kanji" to "Hán tự", "grammar" to "Ngữ pháp")
private val LEVELS = listOf("N5", "N4", "N3", "N2", "N1")

/** One search result in the form the list and the detail show; the meaning follows Prefs.glossLang. */
private class Entry(
    val kind: String, val key: String, val title: String, val reading: String, val hv: String,
    val meaning: String, val level: String, val note: String = "", val kanji: KanjiDTO? = null,
)

/**
 * Keys stay the same for the same item: vocab is v- plus its id, or its expression when the id is
 * null; a kanji is its own character; grammar is g- plus its id or pattern. A kanji's reading
 * joins on and kun with " · " and drops an empty side, so a kanji with only kun shows just kun.
 * Anything that is neither VocabDTO nor KanjiDTO is cast to GrammarDTO, so any other type throws.
 */
private fun entryOf(item: Any): Entry = when (item) {
    is VocabDTO -> Entry("vocab", "v-${item.id ?: item.expression}", item.expression, item.reading, item.hanVietDisplay,
        item.meaning, item.level.orEmpty(), listOf(item.exJa, item.exVi).filter { it.isNotEmpty() }.joinToString("\n"))
    is KanjiDTO -> Entry("kanji", item.ch, item.ch, listOf(item.on, item.kun).filter { it.isNotEmpty() }.joinToString(" · "),
        item.hv, item.meaning, item.level.orEmpty(), item.mnemonicVi.orEmpty(), item)
    else -> (item as GrammarDTO).let { g ->
        Entry("grammar", "g-${g.id ?: g.pattern}", g.pattern, "", "", g.meaning, g.level.orEmpty(), g.explanationVi)
    }
}

/**
 * Tree node. An empty children list marks a leaf, and kanji may be null.
 */
private class PieceNode(val piece: RadicalPieceDTO, val kanji: KanjiDTO?, val children: List<PieceNode>)

/** A part of the breakdown, its own parts split further by the IDS table (three levels at most). */
private suspend fun pieceNode(piece: RadicalPieceDTO, ids: Map<String, String>, depth: Int = 0): PieceNode {
    /**
     * A piece without a character uses the empty string, both for the lookup and as the IDS key.
     */
    val ch = piece.ch.orEmpty()
    /**
     * Each node makes one search. A result counts only if its character equals ch exactly, and a
     * failed search leaves kanji null, which makes the row untappable.
     */
    val kanji = runCatching { NoryokudoApi.searchKanji(ch, limit = 1) }.getOrNull()?.firstOrNull { it.ch == ch }
    /**
     * Nodes at depth 0, 1 and 2 are split, and a node at depth 3 gets no parts, which bounds the
     * recursion. Parts equal to ch itself are dropped, so an entry that names its own character
     * does not expand into itself.
     */
    val parts = if (depth < 3) KanjiIds.children(ids[ch].orEmpty()).filter { it != ch } else emptyList()
    /**
     * Children are built one after another in the calling coroutine, depth first.
     */
    return PieceNode(piece, kanji, parts.map { pieceNode(RadicalPieceDTO(ch = it), ids, depth + 1) })
}

/**
 * Holds the search state and chooses between the results list and EntryDetail. onNeedPro is called
 * when a free account taps a locked level. Results are kept as raw DTOs and mapped to Entry on
 * every composition.
 */
@Composable
fun DictionaryScreen(vm: AppViewModel, onNeedPro: () -> Unit) {
    val user by vm.user.collectAsState()
    var query by remember { mutableStateOf("") }
    var kind by remember { mutableStateOf("vocab") }
    var level by remember { mutableStateOf<String?>(null) }
    var results by remember { mutableStateOf<List<Any>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var selected by remember { mutableStateOf<Entry?>(null) }
    var handwrite by remember { mutableStateOf(false) }

    // Any change of query, kind or level cancels the previous run, including one still waiting in
    // the 300 ms delay, so a search starts only after a pause in typing. Old results and errors
    // are cleared first, and a blank query stops there with an empty list.
    LaunchedEffect(query, kind, level) {
        results = emptyList(); error = null
        if (query.isBlank()) return@LaunchedEffect
        delay(300)
        loading = true
        runCatching {
            // Vocab asks for examples so that entryOf can fill the note. Any kind other than vocab
            // and kanji searches grammar.
            when (kind) {
                "vocab" -> NoryokudoApi.searchVocab(query.trim(), level, withExamples = true)
                "kanji" -> NoryokudoApi.searchKanji(query.trim(), level)
                else -> NoryokudoApi.searchGrammar(query.trim(), level)
            }
        }.onSuccess { results = it }.onFailure { error = "Không tải được — kiểm tra kết nối" }
        loading = false
    }
    // A picked character is appended to the query, which restarts the search effect.
    if (handwrite) KanjiHandwriteDialog(onPick = { query += it }, onClose = { handwrite = false })

    // While an entry is selected, the detail takes over the whole screen and this function returns
    // early. The search state is remembered above this point, so Quay lại returns to the same
    // results. A kanji opened from the radical tree becomes the new selection.
    selected?.let { e ->
        EntryDetail(e, vm, onOpenKanji = { selected = entryOf(it) }, onBack = { selected = null })
        return
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(16.dp))
        Text("Tra cứu", fontWeight = FontWeight.Bold, fontSize = 19.sp)
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            query, { query = it }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text("Từ, kanji, mẫu ngữ pháp") },
            leadingIcon = { Icon(NkIcons.search, null) },
            trailingIcon = { IconButton(onClick = { handwrite = true }) { Icon(NkIcons.handwriting, "Viết tay") } },
        )
        Spacer(Modifier.height(8.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(KINDS) { (k, label) -> FilterChip(kind == k, { kind = k }, { Text(label) }) }
        }
        // Level filter: N4–N1 need VIP, so a free account is sent to the paywall instead.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // null means the search is sent with no level filter.
            item { FilterChip(level == null, { level = null }, { Text("Mọi cấp") }) }
            items(LEVELS) { l ->
                val locked = VipGate.isLevelLocked(l, user?.vipActive == true)
                // A locked level leaves the filter unchanged and calls onNeedPro instead.
                FilterChip(level == l, { if (locked) onNeedPro() else level = l }, { Text(l) },
                    leadingIcon = if (locked) { { Icon(NkIcons.lock, null, Modifier.size(14.dp)) } } else null)
            }
        }
        Spacer(Modifier.height(8.dp))
        val entries = results.map(::entryOf)
        // Checked in order: spinner, error, no-match message, list. A blank query falls through to
        // an empty list.
        when {
            loading -> CircularProgressIndicator(Modifier.padding(16.dp), color = Vermillion)
            error != null -> Text(error!!, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            query.isNotBlank() && entries.isEmpty() -> Text("Không tìm thấy", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            else -> LazyColumn(contentPadding = PaddingValues(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Entry.key is the item key, so two results that map to the same key would be
                // rejected by LazyColumn.
                items(entries, key = { it.key }) { e ->
                    Card(Modifier.fillMaxWidth().clickable { selected = e }, RoundedCornerShape(NKRadius.card)) {
                        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(e.title, fontSize = 20.sp, fontFamily = FontFamily.Serif)
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                if (e.reading.isNotEmpty()) Text(e.reading, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                Text(e.meaning, fontSize = 14.sp, maxLines = 2)
                            }
                            Text(e.level, fontSize = 11.sp, color = Vermillion)
                        }
                    }
                }
            }
        }
    }
}

/** A result's detail: speak, save, add to the review vault; a kanji also shows its radical tree. */
@Composable
private fun EntryDetail(e: Entry, vm: AppViewModel, onOpenKanji: (KanjiDTO) -> Unit, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val savedItems by SavedStore.items.collectAsState()
    // Recomputed whenever SavedStore emits new items or the entry changes, so toggling save
    // updates the icon.
    val saved = remember(savedItems, e.key) { SavedStore.isSaved(e.kind, e.key) }
    // Keyed on the entry, so opening another kanji from the tree resets both the vault flag and
    // the tree before the effect fills them again.
    var inVault by remember(e.key) { mutableStateOf(false) }
    var tree by remember(e.key) { mutableStateOf<List<PieceNode>>(emptyList()) }
    // A failed vault lookup counts as not in the vault. For a kanji, the IDS table is loaded and
    // each piece of radicalBreakdown becomes a subtree; all of them are built in order before tree
    // is set once.
    LaunchedEffect(e.key) {
        inVault = runCatching { Vault.state(e.kind, e.key) != null }.getOrDefault(false)
        e.kanji?.let { k -> val ids = KanjiIds.load(context); tree = k.radicalBreakdown.map { pieceNode(it, ids) } }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(16.dp))
        Row(Modifier.clickable(onClick = onBack), verticalAlignment = Alignment.CenterVertically) {
            Icon(NkIcons.back, null, Modifier.size(18.dp), tint = Vermillion)
            Text(" Quay lại", color = Vermillion, fontSize = 14.sp)
        }
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(e.title, fontSize = 34.sp, fontFamily = FontFamily.Serif, modifier = Modifier.weight(1f))
            // Vocab speaks its reading when it has one. Kanji and grammar speak the title, because
            // a kanji's reading holds the joined on and kun text.
            IconButton(onClick = { JaTts.speak(e.reading.takeIf { e.kind == "vocab" && it.isNotEmpty() } ?: e.title) }) {
                Icon(NkIcons.speak, "Phát âm", tint = Vermillion)
            }
            // The icon follows the new state through the saved value above, not through any local
            // change.
            IconButton(onClick = { SavedStore.toggle(e.kind, e.key, e.title, e.reading, e.meaning, e.level) }) {
                Icon(NkIcons.saved, if (saved) "Bỏ lưu" else "Lưu", tint = if (saved) Vermillion else MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        if (e.reading.isNotEmpty()) Text(e.reading, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (e.hv.isNotEmpty()) Text(e.hv, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = Vermillion)
        Spacer(Modifier.height(6.dp))
        Text(e.meaning, fontSize = 16.sp)
        if (e.note.isNotEmpty()) Text(e.note, fontSize = 13.sp, lineHeight = 20.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 8.dp))
        Spacer(Modifier.height(12.dp))
        // Disabled once the entry is in the vault. Only vocab sends a reading, an empty Hán-Việt
        // is sent as null, and an entry without a level is filed under vm.level. inVault takes
        // upsert's result, or false on a throw, and refreshDue updates the due count shown on the
        // course tab.
        OutlinedButton(enabled = !inVault, onClick = {
            scope.launch {
                // Same keys as a lesson's items (v-<id>, the kanji, g-<id>), so lesson progress counts them.
                inVault = runCatching {
                    Vault.upsert(e.kind, e.key, e.title, e.reading.takeIf { e.kind == "vocab" }, e.hv.ifEmpty { null },
                        e.meaning, e.level.ifEmpty { vm.level })
                }.getOrDefault(false)
                vm.refreshDue()
            }
        }) { Text(if (inVault) "Đã có trong thẻ ôn" else "Thêm vào thẻ ôn") }

        // Shown only for a non-empty tree, so vocab, grammar and a kanji without a breakdown show
        // no section.
        if (tree.isNotEmpty()) {
            Spacer(Modifier.height(16.dp))
            Text("Bộ thủ · cấu tạo", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            Spacer(Modifier.height(6.dp))
            tree.forEach { PieceRow(it, 0, onOpenKanji) }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Draws one node and then, recursively, its children, each level indented a further 20 dp, so
 * depth 2 starts at 40 dp. A row is tappable only when its piece resolved to a kanji, which then
 * opens in the detail. Top-level parts are vermillion and deeper ones sage. The text takes
 * Hán-Việt and meaning from the piece, falling back to the kanji's, then adds jaName and position,
 * drops nulls and empty strings, and joins the rest with " · ".
 */
@Composable
private fun PieceRow(n: PieceNode, depth: Int, onOpenKanji: (KanjiDTO) -> Unit) {
    val p = n.piece
    Row(
        Modifier.fillMaxWidth().clickable(enabled = n.kanji != null) { n.kanji?.let(onOpenKanji) }
            .padding(start = (depth * 20).dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(p.ch.orEmpty(), fontSize = 22.sp, fontFamily = FontFamily.Serif, color = if (depth == 0) Vermillion else Sage)
        Spacer(Modifier.width(10.dp))
        Text(
            listOfNotNull(p.hanViet ?: n.kanji?.hv?.takeIf { it.isNotEmpty() }, p.meaningVi ?: n.kanji?.meaning, p.jaName, p.position)
                .filter { it.isNotEmpty() }.joinToString(" · "),
            fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    n.children.forEach { PieceRow(it, depth + 1, onOpenKanji) }
}
