/*
 * Shows the sentence patterns for the view model's current level. If VipGate locks that level for
 * a non-VIP user, the screen shows a locked card instead. Otherwise it fetches the list once for
 * each level and lock state and renders one card per pattern. Three remembered states, patterns,
 * loading and error, are written by the effect and read by the when-block, which picks a spinner,
 * an error line, an empty message or the list. Tapping a card's sentence hands its Japanese text
 * to JaTts.
 */
package com.evtaria.noryokudo.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.JaTts
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.SentencePatternDTO
import com.evtaria.noryokudo.core.VipGate
import com.evtaria.noryokudo.core.vipActive
import com.evtaria.noryokudo.ui.theme.Paper
import com.evtaria.noryokudo.ui.theme.Vermillion
import kotlinx.coroutines.CancellationException

/// Mẫu câu (文型) lọc theo level: khóa VIP theo level, tải danh sách theo level rồi hiện từng mẫu trong LazyColumn.
@Composable
fun PatternsScreen(vm: AppViewModel, onNeedPro: () -> Unit = {}) {
    // Observed as state, so a change in the user's VIP status recomposes the screen and recomputes
    // locked.
    val user by vm.user.collectAsState()
    var patterns by remember { mutableStateOf<List<SentencePatternDTO>>(emptyList()) }
    // Starts true, so the first frame shows the spinner rather than the empty message before the
    // effect has run.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    val level = vm.level
    // A null user counts as non-VIP, because null == true is false.
    val locked = VipGate.isLevelLocked(level, user?.vipActive == true)

    // Keyed on the level and the lock state, so the load restarts when the level changes or the
    // level unlocks once the user loads or becomes VIP.
    LaunchedEffect(vm.level, locked) {
        // While locked, the effect leaves all state untouched; the early return below keeps the
        // list from being drawn.
        if (locked) return@LaunchedEffect
        // Clearing error here means a failure for an earlier level does not hide a later
        // successful load.
        loading = true; error = null
        // Cancellation is rethrown so that a restarted effect ends the old coroutine without
        // writing an error. Any other failure sets the message and keeps the previous patterns,
        // which the error branch then hides.
        try { patterns = NoryokudoApi.sentencePatterns(vm.level) }
        catch (e: CancellationException) { throw e }
        catch (e: Throwable) { error = "Không tải được — kiểm tra kết nối" }
        // Skipped when the coroutine is cancelled, but the restarted effect sets loading to true
        // again anyway.
        loading = false
    }

    if (locked) {
        LockedCard("Mẫu câu", vm.level, onNeedPro)
        return
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(16.dp))
        Text("Mẫu câu · ${vm.level}", fontWeight = FontWeight.Bold, fontSize = 19.sp)
        Spacer(Modifier.height(12.dp))

        // Branch order matters. Loading is checked first and error second, so stale patterns never
        // show during a reload or after a failed load.
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Vermillion)
            }
            error != null -> Text(error!!, color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp, modifier = Modifier.padding(top = 16.dp))
            patterns.isEmpty() -> Text("Chưa có mẫu câu ${vm.level}",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
                modifier = Modifier.padding(top = 16.dp))
            else -> LazyColumn(
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Ids must be unique within the list, because LazyColumn rejects duplicate keys.
                // Stable keys also keep each item's state attached to the same pattern when the
                // list changes.
                items(patterns, key = { it.id }) { dto ->
                    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Paper)) {
                        Column(Modifier.padding(14.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The weight takes the width left over, which pins the level label
                                // to the right edge.
                                Column(Modifier.weight(1f)) {
                                    // An empty name or formula is left out instead of drawn as a
                                    // blank line.
                                    if (dto.patternName.isNotEmpty()) {
                                        Text(dto.patternName, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                                    }
                                    if (dto.formulaStructure.isNotEmpty()) {
                                        Text(dto.formulaStructure, color = Vermillion, fontSize = 12.sp)
                                    }
                                }
                                Text(dto.level, color = Vermillion, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                            }
                            Spacer(Modifier.height(6.dp))
                            // Tapping the example sentence reads it aloud.
                            Column(Modifier.clickable { JaTts.speak(dto.sentenceJa) }) {
                                Text(dto.sentenceJa, fontSize = 15.sp, lineHeight = 24.sp)
                                // Furigana is shown only when it is both non-null and non-empty.
                                dto.furigana?.takeIf { it.isNotEmpty() }?.let {
                                    Text(it, color = Vermillion, fontSize = 11.sp)
                                }
                                if (dto.sentenceVi.isNotEmpty()) {
                                    Text(dto.sentenceVi, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                                }
                            }
                            // The note row, with its spacer, appears only for a non-empty note.
                            dto.usageNote?.takeIf { it.isNotEmpty() }?.let {
                                Spacer(Modifier.height(6.dp))
                                Row {
                                    // The null content description leaves the icon unlabeled for
                                    // accessibility, so the note text beside it carries the
                                    // meaning.
                                    Icon(
                                        NkIcons.lightbulb, null,
                                        modifier = Modifier.size(14.dp),
                                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                    Spacer(Modifier.width(4.dp))
                                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
