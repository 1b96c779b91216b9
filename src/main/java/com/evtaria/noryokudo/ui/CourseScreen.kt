/*
 * Renders the course tab: level chips, a course card with a picker and a due count, and the lesson
 * list of the chosen course. All data lives in AppViewModel; this screen reads level, courses,
 * lessons, lessonPct and dueCount from it and calls loadCourses, selectLevel, refreshDue,
 * selectCourse and loadLessons. On first composition it loads the courses, selects the current
 * level and refreshes the due count, in that order. When VipGate reports the selected level as
 * locked, a locked card that opens the paywall takes the place of everything below the chips.
 * LessonRow draws one lesson and reports a tap back by its lesson number.
 */
package com.evtaria.noryokudo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.CourseLessonDTO
import com.evtaria.noryokudo.core.VipGate
import com.evtaria.noryokudo.core.vipActive
import com.evtaria.noryokudo.ui.theme.Gold
import com.evtaria.noryokudo.ui.theme.NKEnso
import com.evtaria.noryokudo.ui.theme.Sage
import com.evtaria.noryokudo.ui.theme.Vermillion
import com.evtaria.noryokudo.ui.theme.nkAppear
import com.evtaria.noryokudo.ui.theme.nkLift
import com.evtaria.noryokudo.ui.theme.nkPaperCard

/**
 * Order of the level chips, from N5 to N1.
 */
private val LEVELS = listOf("N5", "N4", "N3", "N2", "N1")

/** Tab Lộ trình: trình độ, khoá học, cây bài học, lối vào ôn tập và Rapid. */
@Composable
fun CourseScreen(vm: AppViewModel, onOpenLesson: (Int) -> Unit, onOpenReview: () -> Unit, onOpenRapid: () -> Unit) {
    // A null user, before the account has loaded, counts as not VIP in every lock check below.
    val user by vm.user.collectAsState()
    var showPaywall by remember { mutableStateOf(false) }
    var picker by remember { mutableStateOf(false) }
    // Lock state of the level currently selected; it decides whether the screen stops after the
    // chips.
    val locked = VipGate.isLevelLocked(vm.level, user?.vipActive == true)

    // selectLevel on the current level loads the tree only while it is still empty.
    LaunchedEffect(Unit) { vm.loadCourses(); vm.selectLevel(vm.level); vm.refreshDue() }
    // The dialog's dismiss callback clears the flag, which removes the dialog from composition.
    if (showPaywall) PaywallDialog { showPaywall = false }

    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(16.dp))
        Text("Lộ trình", fontWeight = FontWeight.Bold, fontSize = 19.sp)
        Spacer(Modifier.height(10.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A locked level stays selectable, because tapping it still calls selectLevel; the
            // locked card below then takes the place of the course content, and the lock icon is
            // only a hint.
            items(LEVELS) { l ->
                FilterChip(
                    selected = vm.level == l,
                    onClick = { vm.selectLevel(l) },
                    label = { Text(l) },
                    leadingIcon = if (VipGate.isLevelLocked(l, user?.vipActive == true)) {
                        { Icon(NkIcons.lock, null, Modifier.size(14.dp)) }
                    } else null,
                )
            }
        }
        // return@Column ends the column's content here, so for a locked level neither the course
        // card nor the lesson list is composed.
        if (locked) {
            LockedCard(section = "Lộ trình", level = vm.level, onUpgrade = { showPaywall = true })
            return@Column
        }
        Spacer(Modifier.height(12.dp))

        // Course card: enso watermark, course picker, due count with the review and rapid entries.
        Box(Modifier.fillMaxWidth().nkPaperCard().nkAppear()) {
            // This Box comes before the text column inside the same Box, so the enso is drawn
            // beneath the text at the card's right edge.
            Box(Modifier.align(Alignment.CenterEnd)) { NKEnso(size = 120.dp) }
            Column(Modifier.padding(16.dp)) {
                // This Box holds both the title row and the menu, so the dropdown opens anchored
                // to the title.
                Box {
                    Row(Modifier.clickable { picker = true }, verticalAlignment = Alignment.CenterVertically) {
                        Text(vm.courseTitle, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
                        Icon(NkIcons.forward, null, Modifier.size(16.dp), tint = Vermillion)
                    }
                    DropdownMenu(expanded = picker, onDismissRequest = { picker = false }) {
                        // Only courses of the selected level are offered. An item closes the menu
                        // before it calls selectCourse.
                        vm.courses.filter { it.level == vm.level }.forEach { c ->
                            DropdownMenuItem(
                                text = { Text("${c.title} · ${c.totalLessons} bài") },
                                onClick = { picker = false; vm.selectCourse(c.id) },
                            )
                        }
                    }
                }
                // Shows the description of the selected course, found by id in the loaded list.
                // Nothing is shown while the courses are not loaded or when the id is not among
                // them.
                vm.courses.firstOrNull { it.id == vm.courseId }?.let { c ->
                    Text(c.descriptionVi, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Spacer(Modifier.height(10.dp))
                // The count turns vermillion once any card is due, for example "3 thẻ"; zero stays
                // in the muted colour.
                Text("${vm.dueCount} thẻ đến hạn ôn", fontSize = 13.sp,
                    color = if (vm.dueCount > 0) Vermillion else MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onOpenReview, colors = ButtonDefaults.buttonColors(containerColor = Vermillion)) {
                        Icon(NkIcons.repeat, null, Modifier.size(16.dp)); Spacer(Modifier.width(6.dp)); Text("Ôn tập")
                    }
                    OutlinedButton(onOpenRapid) {
                        Icon(NkIcons.bolt, null, Modifier.size(16.dp)); Spacer(Modifier.width(6.dp)); Text("Rapid")
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))

        // Checked in order: loading wins over an error, and the list shows only when neither
        // holds, so a stale error is hidden during a reload.
        when {
            vm.lessonsLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Vermillion) }
            vm.lessonsError != null -> Column {
                Text(vm.lessonsError!!, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                // Retry reloads only the lessons, not the course list.
                TextButton(onClick = { vm.loadLessons() }) { Text("Thử lại", color = Vermillion) }
            }
            else -> LazyColumn(contentPadding = PaddingValues(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // lessonNo is the item key, so it must be unique within vm.lessons, since
                // LazyColumn rejects repeated keys. A lesson missing from lessonPct shows 0%, and
                // the row index is handed on to nkAppear.
                itemsIndexed(vm.lessons, key = { _, l -> l.lessonNo }) { i, l ->
                    LessonRow(l, vm.lessonPct[l.lessonNo] ?: 0, i) { onOpenLesson(l.lessonNo) }
                }
            }
        }
    }
}

/** Một nút trong cây bài: số bài (hoặc ôn tập), tên, thành phần, % đã học. */
@Composable
private fun LessonRow(l: CourseLessonDTO, pct: Int, index: Int, onClick: () -> Unit) {
    // One interaction source feeds both clickable and the pressed state, so nkLift follows the
    // press. With the indication set to null, no default ripple is drawn.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // Review blocks are always gold. Other lessons are sage at 100% or more and vermillion below
    // that, so 99% stays vermillion and 100% turns sage.
    val tone = if (l.isReviewBlock) Gold else if (pct >= 100) Sage else Vermillion
    // padding comes after clickable in the chain, so the padded area is part of the tap target.
    Row(
        Modifier.fillMaxWidth().nkAppear(index).nkLift(pressed).nkPaperCard()
            .clickable(source, null, onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The same tone at 14% alpha fills the circle behind the number or icon.
        Box(Modifier.size(36.dp).background(tone.copy(alpha = 0.14f), CircleShape), contentAlignment = Alignment.Center) {
            if (l.isReviewBlock) Icon(NkIcons.repeat, null, Modifier.size(18.dp), tint = tone)
            else Text("${l.lessonNo}", color = tone, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(l.title, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            Text(
                if (l.isReviewBlock) "Khối ôn tập · ${l.descriptionVi}"
                else "${l.vocabCount} từ · ${l.kanjiCount} chữ · ${l.grammarCount} ngữ pháp",
                fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (!l.isReviewBlock) {
                Spacer(Modifier.height(6.dp))
                // Dividing the percentage by 100 gives the bar's fraction, so 45 becomes 0.45.
                LinearProgressIndicator(progress = { pct / 100f }, Modifier.fillMaxWidth(), color = tone)
            }
        }
        // Review blocks show neither a bar nor a percentage label.
        if (!l.isReviewBlock) {
            Spacer(Modifier.width(10.dp))
            Text("$pct%", color = tone, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}
