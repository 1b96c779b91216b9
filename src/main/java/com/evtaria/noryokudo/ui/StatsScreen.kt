/*
 * Shows a read-only progress summary built from several stores and the view model. Streak, today's
 * count, exam results, wrong answers and saved items come from store flows collected as Compose
 * state, so those cards update live. The vault cards are read once in a launched effect, after
 * vm.refreshDue, and are not reloaded while the screen stays composed. Each block is drawn through
 * StatCard, which puts an icon and title over the given content.
 */
package com.evtaria.noryokudo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.ExamHistory
import com.evtaria.noryokudo.core.SavedStore
import com.evtaria.noryokudo.core.StreakStore
import com.evtaria.noryokudo.core.Vault
import com.evtaria.noryokudo.core.VaultItemState
import com.evtaria.noryokudo.core.WrongBook
import com.evtaria.noryokudo.ui.theme.Gold
import com.evtaria.noryokudo.ui.theme.NKRadius
import com.evtaria.noryokudo.ui.theme.Sage
import com.evtaria.noryokudo.ui.theme.Vermillion

/** Tiến độ: chuỗi ngày, mục tiêu hôm nay, thẻ ôn, bài học, thi thử, sổ câu sai, mục đã lưu. */
@Composable
fun StatsScreen(vm: AppViewModel) {
    val streak by StreakStore.streak.collectAsState()
    val freezes by StreakStore.freezes.collectAsState()
    val today by StreakStore.todayCount.collectAsState()
    val exams by ExamHistory.results.collectAsState()
    val wrong by WrongBook.entries.collectAsState()
    val saved by SavedStore.items.collectAsState()
    var cards by remember { mutableStateOf<List<VaultItemState>>(emptyList()) }
    // This runs once per composition of the screen. If reading the vault throws, the card list
    // stays empty.
    LaunchedEffect(Unit) { vm.refreshDue(); cards = runCatching { Vault.all() }.getOrDefault(emptyList()) }
    val goal = StreakStore.dailyGoal
    // The seven-day counts are recomputed only when today's count changes.
    val week = remember(today) { StreakStore.dailyCounts(7) }
    // A card counts as learned once it has at least one repetition.
    val learned = cards.filter { it.reps > 0 }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(16.dp))
        Text("Tiến độ", fontWeight = FontWeight.Bold, fontSize = 19.sp)
        Spacer(Modifier.height(12.dp))

        StatCard(NkIcons.bolt, "Chuỗi $streak ngày") {
            Text("Còn $freezes lượt giữ chuỗi", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(8.dp))
            Text("Hôm nay: $today/$goal thẻ", fontSize = 14.sp)
            // For example, 15 done of a goal of 20 gives 0.75. A goal of 0 is divided as 1,
            // progress above the goal is capped at 1, and the bar turns Sage once the goal is met.
            LinearProgressIndicator(progress = { (today.toFloat() / goal.coerceAtLeast(1)).coerceAtMost(1f) },
                Modifier.fillMaxWidth().padding(vertical = 6.dp), color = if (today >= goal) Sage else Vermillion)
            // Last seven days, oldest first, bars scaled to the busiest day (or the goal).
            val top = (week + goal).max().coerceAtLeast(1)
            Row(Modifier.fillMaxWidth().height(56.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Bottom) {
                // With counts such as [0, 5, 30] and a goal of 20, top is 30. A day of 5 then
                // fills 5/30 + 0.02 ≈ 19% of the height, and a day of 0 still gets a 2% sliver.
                week.forEach { n ->
                    Box(Modifier.weight(1f).fillMaxHeight(n.toFloat() / top + 0.02f)
                        .background(if (n >= goal) Sage else Vermillion.copy(alpha = 0.6f), RoundedCornerShape(3.dp)))
                }
            }
        }
        StatCard(NkIcons.study, "Thẻ ôn") {
            Text("${vm.dueCount} thẻ đến hạn · ${cards.size} thẻ trong kho", fontSize = 14.sp)
            // Learned cards are split by their itemType strings; any other type is left out of
            // these three counts.
            Text("Đã học: ${learned.count { it.itemType == "vocab" }} từ · ${learned.count { it.itemType == "kanji" }} chữ · " +
                "${learned.count { it.itemType == "grammar" }} ngữ pháp", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        StatCard(NkIcons.course, "Bài học · ${vm.courseTitle}") {
            val pct = vm.lessonPct
            // A lesson counts as complete at 100 or more, out of all lessons that are not review
            // blocks.
            Text("${pct.count { it.value >= 100 }}/${vm.lessons.count { !it.isReviewBlock }} bài hoàn thành", fontSize = 14.sp)
            // The average is taken only when at least one lesson has a percentage, so there is
            // never a division by an empty map's size.
            if (pct.isNotEmpty()) Text("Trung bình ${pct.values.sum() / pct.size}% ở ${pct.size} bài đã mở",
                fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        StatCard(NkIcons.exam, "Thi thử") {
            // When there is no best score for the current level, a dash is shown.
            Text("${exams.size} bài thi · cao nhất ${vm.level}: ${ExamHistory.bestPercent(vm.level)?.let { "$it%" } ?: "—"}", fontSize = 14.sp)
            // The first five results are shown in list order, each dated by the first ten
            // characters of finishedAt.
            exams.take(5).forEach { r ->
                Text("${r.level} · ${r.correct}/${r.total} (${r.percent}%) · ${r.finishedAt.take(10)}",
                    fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        StatCard(NkIcons.warning, "Sổ câu sai") { Text("${wrong.size} câu cần xem lại", fontSize = 14.sp) }
        StatCard(NkIcons.saved, "Đã lưu") { Text("${saved.size} mục", fontSize = 14.sp) }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * The card spans the full width with 5 dp of vertical padding, so stacked cards are spaced apart.
 */
@Composable
private fun StatCard(icon: ImageVector, title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth().padding(vertical = 5.dp), RoundedCornerShape(NKRadius.card)) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, null, Modifier.size(18.dp), tint = Gold)
                Spacer(Modifier.width(8.dp))
                Text(title, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            }
            Spacer(Modifier.height(6.dp))
            content()
        }
    }
}
