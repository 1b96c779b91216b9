/*
 * Shows the conversations for the current level, grouped by category, and lets the user open one
 * to read it turn by turn. DialogueScreen collects the user, works out the lock state through
 * VipGate and fetches conversations through NoryokudoApi into state it keeps itself. Setting the
 * selected conversation replaces the list with ConversationDetail, whose back action clears the
 * selection again. The detail view alternates speech bubbles left and right, speaks a turn's
 * Japanese through JaTts when tapped, and ends with an optional card of grammar points and a
 * cultural tip.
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
import com.evtaria.noryokudo.core.ConversationDTO
import com.evtaria.noryokudo.core.JaTts
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.VipGate
import com.evtaria.noryokudo.core.vipActive
import com.evtaria.noryokudo.ui.theme.NKRadius
import com.evtaria.noryokudo.ui.theme.Gold
import com.evtaria.noryokudo.ui.theme.Vermillion
import kotlinx.coroutines.CancellationException

/** 対話 — category → list → turn-by-turn dialogue. */
@Composable
fun DialogueScreen(vm: AppViewModel, onNeedPro: () -> Unit = {}) {
    // Collected as state so that the lock flag below is recomputed when the user loads or their
    // VIP status changes.
    val user by vm.user.collectAsState()
    var convos by remember { mutableStateOf<List<ConversationDTO>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // A null value means the category list is shown; any other value switches the whole screen to
    // that conversation's detail view.
    var selected by remember { mutableStateOf<ConversationDTO?>(null) }
    // A user that is still null counts as non-VIP, because only an explicit true passes the flag
    // through.
    val locked = VipGate.isLevelLocked(vm.level, user?.vipActive == true)

    // Keyed on the level and the lock state, so the fetch reruns when the level changes or the
    // level unlocks (the user loads or becomes VIP).
    LaunchedEffect(vm.level, locked) {
        // While locked, nothing is fetched; the early return further down shows the locked card,
        // so the unchanged loading flag is never seen.
        if (locked) return@LaunchedEffect
        // The old error is cleared before a retry, so a message from an earlier level does not
        // stay on screen after a new fetch starts.
        loading = true; error = null
        // Cancellation is rethrown so that a change of key, or leaving the screen, stops the
        // effect instead of showing a network error. On any other failure, convos keeps its
        // previous list and only the error text is set.
        try { convos = NoryokudoApi.conversations(vm.level) }
        catch (e: CancellationException) { throw e }
        catch (_: Throwable) { error = "Không tải được — kiểm tra kết nối" }
        // Runs after both success and failure, but not after a rethrown cancellation.
        loading = false
    }

    // Neither the list nor the detail view can be reached while the level is locked.
    if (locked) { LockedCard("Hội thoại", vm.level, onNeedPro); return }

    // detail view
    selected?.let { c ->
        ConversationDetail(c) { selected = null }
        // The return skips the list entirely, so only one of the two views is composed at a time.
        return
    }

    // groupBy keeps categories in order of first appearance and keeps conversations in their
    // fetched order within each group. For example, categories A, B, A become A with the first and
    // third conversations, then B with the second.
    val grouped = convos.groupBy { it.categoryName }
    Column(
        Modifier.fillMaxSize().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(16.dp))
        Text("Hội thoại · ${vm.level}", fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        // The branches are checked in order, so the spinner wins over an error and an error wins
        // over the empty message.
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Vermillion)
            }
            // error is a delegated var, so it cannot be smart-cast after the null check and is
            // read again with !!.
            error != null -> Text(error!!, fontSize = 13.sp, color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(top = 16.dp))
            convos.isEmpty() -> Text("Corpus chưa có hội thoại ${vm.level} — thử level khác",
                fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 16.dp))
            else -> LazyColumn(
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each category contributes one header item followed by its conversations, all in
                // the same flat LazyColumn.
                grouped.forEach { (cat, list) ->
                    item {
                        Text(cat, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                            color = Vermillion, modifier = Modifier.padding(vertical = 6.dp))
                    }
                    // Items are keyed by id, and Compose rejects duplicate keys within one lazy
                    // list, so ids must be unique across all categories.
                    items(list, key = { it.id }) { c ->
                        Card(
                            modifier = Modifier.fillMaxWidth().clickable { selected = c },
                            shape = RoundedCornerShape(NKRadius.card)
                        ) {
                            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(c.title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                    Text(c.situationVi, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                                Text("${c.turns.size} lượt", fontSize = 11.sp, color = Vermillion)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lays out the whole conversation as one lazy list: a header with the back row, then one item per
 * turn, then an optional notes card.
 */
@Composable
private fun ConversationDetail(c: ConversationDTO, onBack: () -> Unit) {
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 20.dp),
        contentPadding = PaddingValues(bottom = 32.dp)
    ) {
        item {
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.clickable(onClick = onBack)) {
                Icon(NkIcons.back, null, Modifier.size(18.dp), tint = Vermillion)
                Text(" Quay lại", fontSize = 14.sp, color = Vermillion)
            }
            Spacer(Modifier.height(10.dp))
            Text(c.title, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            if (c.situationVi.isNotEmpty())
                Text(c.situationVi, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(12.dp))
        }
        // Turns are addressed by index because the side and colour of each bubble depend on the
        // turn's position.
        items(c.turns.size) { i ->
            val t = c.turns[i]
            // The side follows position parity, not the speaker field. Turns 0, 2, 4 sit on the
            // left in the surface colour; turn 3, for example, gives isA false and sits on the
            // right with a gold tint.
            val isA = i % 2 == 0
            Row(
                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = if (isA) Arrangement.Start else Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // At 88% width the bubble leaves a gap on the opposite side, which makes the
                // alignment visible. The sharper 4 dp corner sits at the bottom on the bubble's
                // own side, and a tap reads the Japanese text aloud.
                Card(
                    modifier = Modifier.fillMaxWidth(0.88f).clickable { JaTts.speak(t.textJa) },
                    shape = RoundedCornerShape(
                        topStart = 14.dp, topEnd = 14.dp,
                        bottomStart = if (isA) 4.dp else 14.dp,
                        bottomEnd = if (isA) 14.dp else 4.dp
                    ),
                    colors = CardDefaults.cardColors(
                        containerColor = if (isA) MaterialTheme.colorScheme.surfaceVariant
                        else Gold.copy(alpha = 0.25f)
                    )
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Text(t.speaker, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                            color = Vermillion)
                        Spacer(Modifier.height(3.dp))
                        Text(t.textJa, fontSize = 15.sp, lineHeight = 23.sp)
                        // The reading line is shown only when it is present and not empty.
                        t.reading?.takeIf { it.isNotEmpty() }?.let {
                            Text(it, fontSize = 11.sp, color = Vermillion)
                        }
                        if (t.textVi.isNotEmpty()) {
                            Text(t.textVi, fontSize = 12.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 19.sp)
                        }
                    }
                }
            }
        }
        // key points + cultural tips
        if (c.keyPointsVi.isNotEmpty() || !c.culturalTipsVi.isNullOrEmpty()) {
            // The card appears only when there are key points, a non-empty tip, or both.
            item {
                Spacer(Modifier.height(14.dp))
                Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(NKRadius.card)) {
                    Column(Modifier.padding(14.dp)) {
                        if (c.keyPointsVi.isNotEmpty()) {
                            Text("Điểm ngữ pháp", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.height(6.dp))
                            c.keyPointsVi.forEach {
                                Text("• $it", fontSize = 13.sp, lineHeight = 20.sp)
                            }
                        }
                        // The tip is nullable, and an empty string is treated the same as a
                        // missing one.
                        c.culturalTipsVi?.takeIf { it.isNotEmpty() }?.let {
                            Spacer(Modifier.height(8.dp))
                            Row(verticalAlignment = Alignment.Top) {
                                Icon(NkIcons.lightbulb, null, Modifier.size(14.dp),
                                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
                                Spacer(Modifier.width(4.dp))
                                Text(it, fontSize = 12.sp,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 19.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
