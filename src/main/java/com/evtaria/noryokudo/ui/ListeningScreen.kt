/*
 * Shows listening practice for the level held by the view model. If the level needs VIP it shows a
 * locked card; otherwise it fetches passages from the API, lists them grouped by question type,
 * and opens a detail view for one chosen passage. ListeningScreen owns the fetched list, the
 * loading and error flags and the chosen passage. Setting the chosen passage swaps the list for
 * ListeningDetail, and its back callback clears it again. ListeningDetail keeps its own pick and
 * reveal state, plays the Japanese script through JaTts on tap, and shows the script, translation
 * and explanation only once the user asks to reveal.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.JaTts
import com.evtaria.noryokudo.core.ListeningPassageDTO
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.VipGate
import com.evtaria.noryokudo.core.vipActive
import com.evtaria.noryokudo.ui.theme.NKRadius
import com.evtaria.noryokudo.ui.theme.Sage
import com.evtaria.noryokudo.ui.theme.Vermillion
import kotlinx.coroutines.CancellationException

import androidx.compose.runtime.collectAsState

/**
 * Nghe hiểu — danh sách bài theo level (có cổng VIP), nhóm theo loại câu. Màn chi tiết:
 * nghe lời thoại bằng TTS tiếng Nhật, chọn đáp án, rồi xem lời thoại + giải thích.
 */
@Composable
fun ListeningScreen(vm: AppViewModel, onNeedPro: () -> Unit = {}) {
    val user by vm.user.collectAsState()
    var passages by remember { mutableStateOf<List<ListeningPassageDTO>>(emptyList()) }
    // Starts true so the first frame shows the spinner before the effect below has begun its first
    // fetch.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var selected by remember { mutableStateOf<ListeningPassageDTO?>(null) }
    // A null user counts as not VIP, so the lock is decided as for a free account until the user
    // is known; collecting user above makes this recompute when the VIP flag changes.
    val vipLocked = VipGate.isLevelLocked(vm.level, user?.vipActive == true)

    // Keyed on the level and the lock state, so the load reruns once the level unlocks. Loading is
    // not reset when the level is locked.
    LaunchedEffect(vm.level, vipLocked) {
        if (vipLocked) return@LaunchedEffect     // level bị khóa VIP — không tải bài
        loading = true; error = null
        try {
            // On failure passages keeps its previous value, and the error branch below is checked
            // before the list, so the error text replaces whatever was shown.
            passages = NoryokudoApi.listeningPassages(vm.level)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            error = "Không tải được — kiểm tra kết nối"
        }
        loading = false
    }

    if (vipLocked) { LockedCard("Nghe hiểu", vm.level, onNeedPro); return }

    // Copied to a local val because a delegated var cannot be smart-cast to non-null.
    val current = selected
    if (current != null) {
        // Returning here drops the list from composition, and clearing selected drops
        // ListeningDetail, so its pick and reveal state start fresh for every passage opened.
        ListeningDetail(current, onBack = { selected = null })
        return
    }

    // Nhóm theo tên loại câu, sắp theo tên loại.
    val grouped = passages.groupBy { it.typeName }.toList()
        .sortedBy { it.first }

    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(16.dp))
        Text("Nghe hiểu · ${vm.level}", fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))

        // Loading wins over error, and error wins over an empty list, so a failed fetch is never
        // reported as an empty corpus.
        when {
            loading -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = Vermillion) }
            // The assertion is needed because error is a delegated var; the branch condition has
            // just checked it is non-null.
            error != null -> Text(
                error!!, Modifier.padding(top = 16.dp),
                color = MaterialTheme.colorScheme.error, fontSize = 13.sp,
            )
            passages.isEmpty() -> Text(
                "Corpus chưa có bài ${vm.level} — thử level khác",
                Modifier.padding(top = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
            )
            else -> LazyColumn(
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // For type names B, A, B the groups come out as A with one passage, then B with
                // two in their fetched order, since groupBy keeps the original order inside each
                // group.
                grouped.forEach { (type, list) ->
                    item {
                        Text(
                            type,
                            Modifier.padding(vertical = 6.dp),
                            color = Vermillion, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // All groups share one LazyColumn, so ids must be unique across every group,
                    // not just this one; the header items carry no key.
                    items(list, key = { it.id }) { p ->
                        Card(
                            modifier = Modifier.fillMaxWidth().clickable { selected = p },
                            shape = RoundedCornerShape(NKRadius.card),
                            border = CardDefaults.outlinedCardBorder(false),
                        ) {
                            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                                Icon(NkIcons.headphones, contentDescription = null, tint = Vermillion)
                                Spacer(Modifier.width(12.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(p.typeName, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                                    // Falls back to the level label only when situationVi is null;
                                    // unlike the detail view, an empty string is shown as is.
                                    Text(
                                        p.situationVi ?: "Nghe hiểu · ${p.level}",
                                        fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        maxLines = 1,
                                    )
                                }
                                Icon(NkIcons.forward, contentDescription = null, tint = Vermillion)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ListeningDetail(p: ListeningPassageDTO, onBack: () -> Unit) {
    // -1 means nothing is picked yet; otherwise it is an index into p.options.
    var picked by remember { mutableIntStateOf(-1) }
    var revealed by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(16.dp))
        Row(
            Modifier.clickable(onClick = onBack),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(NkIcons.back, contentDescription = null, Modifier.size(18.dp), tint = Vermillion)
            Text(" Quay lại", color = Vermillion, fontSize = 14.sp)
        }
        Spacer(Modifier.height(10.dp))
        Text(p.typeName, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        p.situationVi?.takeIf { it.isNotEmpty() }?.let {
            Text(it, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.height(12.dp))

        // Nhấn thẻ để phát lời thoại bằng TTS tiếng Nhật.
        Card(
            Modifier.fillMaxWidth().clickable { JaTts.speak(p.scriptJa) },
            shape = RoundedCornerShape(NKRadius.card),
        ) {
            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(NkIcons.volume, contentDescription = null, tint = Vermillion)
                Spacer(Modifier.width(12.dp))
                Text(
                    "Nhấn để nghe — giọng Nhật",
                    fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        Spacer(Modifier.height(12.dp))
        // Các lựa chọn đáp án
        p.options.forEachIndexed { i, opt ->
            val isCorrect = revealed && i == p.answerIndex
            val isWrongPick = revealed && picked == i && i != p.answerIndex
            // Taps are disabled once revealed, so the pick is fixed after the answer is shown.
            Card(
                Modifier.fillMaxWidth().padding(vertical = 3.dp)
                    .clickable(enabled = !revealed) { picked = i },
                shape = RoundedCornerShape(NKRadius.card),
            ) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        when {
                            isCorrect -> NkIcons.checkCircle
                            isWrongPick -> NkIcons.close
                            picked == i -> NkIcons.target
                            else -> NkIcons.circle
                        },
                        contentDescription = null, Modifier.size(16.dp),
                        tint = when {
                            isCorrect -> Sage
                            isWrongPick -> Vermillion
                            picked == i -> Vermillion
                            else -> MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    )
                    Spacer(Modifier.padding(4.dp))
                    // Text color has no branch for the pick alone, so before revealing only the
                    // icon marks the chosen option.
                    Text(
                        opt, color = when {
                            isCorrect -> Sage
                            isWrongPick -> Vermillion
                            else -> MaterialTheme.colorScheme.onSurface
                        }, fontSize = 14.sp
                    )
                }
            }
        }

        // The reveal button appears only after a pick, so revealed is never true while picked is
        // still -1.
        if (!revealed && picked >= 0) {
            Spacer(Modifier.height(10.dp))
            TextButton(onClick = { revealed = true }) { Text("Xem lời thoại + đáp án") }
        }
        // The Japanese script is always shown on reveal, while the translation and explanation are
        // skipped when null or empty.
        if (revealed) {
            Spacer(Modifier.height(10.dp))
            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(NKRadius.card)) {
                Column(Modifier.padding(14.dp)) {
                    Text(p.scriptJa, fontSize = 14.sp, lineHeight = 24.sp)
                    p.scriptVi?.takeIf { it.isNotEmpty() }?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            it, fontSize = 13.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 21.sp,
                        )
                    }
                    p.explanationVi?.takeIf { it.isNotEmpty() }?.let {
                        Spacer(Modifier.height(8.dp))
                        Row {
                            Icon(
                                NkIcons.lightbulb, contentDescription = null,
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.size(14.dp),
                            )
                            Spacer(Modifier.width(4.dp))
                            Text(
                                it, fontSize = 12.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}
