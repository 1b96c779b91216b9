package com.evtaria.noryokudo.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.Vault
import com.evtaria.noryokudo.core.VaultItemState
import com.evtaria.noryokudo.ui.theme.NKRadius
import com.evtaria.noryokudo.ui.theme.Edge
import com.evtaria.noryokudo.ui.theme.Vermillion
import kotlinx.coroutines.launch

/**
 * The third value is the position in ivsState, not a color. ivsState holds the previews for
 * ratings 1..4 in order, so it always equals rating − 1. For example, "Tốt" (rating 3) reads
 * ivsState[2].
 */
private val RATINGS = listOf(
    RatingButton("Lại", 1, 0), RatingButton("Khó", 2, 1),
    RatingButton("Tốt", 3, 2), RatingButton("Dễ", 4, 3),
)

/** Màn ôn thẻ: lật thẻ hoặc làm trắc nghiệm. */
@Composable
fun ReviewScreen(vm: AppViewModel, onBack: () -> Unit) {
    // null means the deck is still loading, and an empty list means nothing is due. The two lead
    // to different screens below.
    val deck = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<List<VaultItemState>?>(null) }
    val index = androidx.compose.runtime.remember { androidx.compose.runtime.mutableIntStateOf(0) }
    val flipped = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    // Chế độ ôn: thẻ (flashcard) hoặc trắc nghiệm
    val quizMode = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    val quizOptions = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<List<String>>(emptyList()) }
    val quizPicked = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<Int?>(null) }
    val quizShownAt = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(0L) }
    // Bài đang ôn
    val lessonTitle = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    val lessonPicker = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    // Số ngày đến hạn tiếp cho 4 nút đánh giá
    val ivsState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<List<Int>?>(null) }
    // Báo câu sai
    val cardMenu = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    val reportTarget = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<VaultItemState?>(null) }
    // A snapshot map, so adding an entry recomposes any card content that reads it. It lives as
    // long as the screen and is shared across deck reloads.
    val exampleCache = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateMapOf<String, Pair<String, String>>() }
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    vm.user.collectAsState()
    val lessons = vm.lessons

    // Keyed on the deck as well as the index, so a reloaded deck triggers this for its first card
    // even when the index stays 0. Past the last card there is no item, and nothing is fetched.
    androidx.compose.runtime.LaunchedEffect(index.intValue, deck.value) {
        val item = deck.value?.getOrNull(index.intValue) ?: return@LaunchedEffect
        ensureExample(exampleCache, item)
    }

    // Runs once per entry into the screen. lessonTitle is still null at this point, so the first
    // load covers the whole vault.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        loadDeck(scope, deck, index, flipped, lessonTitle, vm, exampleCache, quizMode, quizOptions, quizPicked, quizShownAt)
    }

    // Khi thẻ đã lật ở chế độ thẻ, tính 4 mốc ngày đến hạn tiếp bằng
    // chính engine xếp lịch sẽ áp dụng.
    androidx.compose.runtime.LaunchedEffect(index.intValue, flipped.value) {
        // Clear first so a new card never shows the previous card's due dates. While this is null,
        // the rating buttons show only their label.
        ivsState.value = null
        val item = deck.value?.getOrNull(index.intValue) ?: return@LaunchedEffect
        // Previews exist only for a flipped card in flashcard mode. quizMode is not an effect key,
        // so this effect runs again only when index or flipped changes.
        if (!flipped.value || quizMode.value) return@LaunchedEffect
        // A failed preview becomes 0 days, which the button shows as "hôm nay". Element i is the
        // preview for rating i + 1.
        ivsState.value = (1..4).map { runCatching { Vault.previewIntervalDays(item, it) }.getOrDefault(0) }
    }

    Column(Modifier.fillMaxSize().padding(20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("← Học", fontSize = 13.sp) }
            Spacer(Modifier.weight(1f))
            // Recall hints apply only to flashcard mode.
            if (!quizMode.value) RecallHintsMenu()
            // Menu tuỳ chọn của thẻ đang ôn
            deck.value?.getOrNull(index.intValue)?.let { cur ->
                androidx.compose.foundation.layout.Box {
                    androidx.compose.material3.Icon(
                        NkIcons.more, contentDescription = "Tuỳ chọn thẻ",
                        modifier = Modifier
                            .clickable { cardMenu.value = true }
                            .padding(8.dp)
                            .size(20.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    DropdownMenu(expanded = cardMenu.value, onDismissRequest = { cardMenu.value = false }) {
                        dropdownMenuContent(cur, scope, vm, cardMenu, reportTarget, deck, flipped)
                    }
                }
            }
            // Caps the counter once the session is done. With 10 cards and index 10, it shows
            // "10/10" rather than "11/10".
            deck.value?.let { d -> Text("${minOf(index.intValue + 1, d.size)}/${d.size}", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // Chế độ ôn + chọn bài
        Row(verticalAlignment = Alignment.CenterVertically) {
            FilterChip(selected = !quizMode.value, onClick = { quizMode.value = false },
                label = { Text("Thẻ") })
            Spacer(Modifier.width(8.dp))
            // Choosing quiz mode deals options for the current card immediately. Choosing
            // flashcards again does not touch the quiz state.
            FilterChip(selected = quizMode.value, onClick = { quizMode.value = true; dealQuiz(deck, index, quizOptions, quizPicked, quizShownAt) },
                label = { Text("Trắc nghiệm") })
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { lessonPicker.value = true }) {
                Text(lessonTitle.value ?: "Chọn bài", fontSize = 13.sp)
            }
        }
        // Tiến độ của deck đang ôn
        deck.value?.takeIf { it.isNotEmpty() }?.let { d ->
            androidx.compose.material3.LinearProgressIndicator(
                progress = { (index.intValue.toFloat() / d.size).coerceIn(0f, 1f) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp),
                color = Vermillion,
                trackColor = Edge,
            )
        }
        androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))

        // The branch order matters. Null means loading, empty means nothing is due, and index >=
        // size means the session is finished. The !! below rely on the null branch coming first.
        when {
            deck.value == null -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator(color = Vermillion)
            }
            deck.value!!.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    androidx.compose.material3.Icon(
                        NkIcons.checkCircle,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        tint = com.evtaria.noryokudo.ui.theme.Sage,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text("Hết thẻ đến hạn", fontWeight = FontWeight.Bold)
                    Text("Mở bài học để nạp thêm thẻ vào vault", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                }
            }
            // Reached when index has moved past the last card.
            index.intValue >= deck.value!!.size -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    androidx.compose.material3.Icon(
                        NkIcons.course,
                        contentDescription = null,
                        modifier = Modifier.size(52.dp),
                        tint = Vermillion,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text("Xong phiên ôn tập", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
                    // Hết phiên: quay về màn trước.
                    Button(onClick = onBack) { Text("Quay lại bài học") }
                }
            }
            else -> {
                // The earlier branch guarantees index < size here.
                val item = deck.value!![index.intValue]
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(340.dp)
                        .shadow(
                            elevation = 2.dp,
                            shape = RoundedCornerShape(NKRadius.card),
                            clip = false,
                            ambientColor = com.evtaria.noryokudo.ui.theme.PaperShadow,
                            spotColor = com.evtaria.noryokudo.ui.theme.PaperShadow,
                        )
                        .clickable(enabled = !quizMode.value) { flipped.value = !flipped.value },
                    shape = RoundedCornerShape(NKRadius.card), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface), elevation = CardDefaults.cardElevation(defaultElevation = 0.dp), border = androidx.compose.foundation.BorderStroke(1.dp, com.evtaria.noryokudo.ui.theme.Edge),
                ) { flippedCardContent(item, exampleCache, quizMode, flipped) }
                androidx.compose.foundation.layout.Spacer(Modifier.height(20.dp))
                if (quizMode.value) {
                    Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)) {
                        val picked = quizPicked.value
                        quizOptions.value.forEachIndexed { optIdx, option ->
                            val isCorrect = option == item.meaningVi
                            // Before a pick every option is neutral. After a pick, the chosen
                            // option turns sage or sakura, and the unchosen correct option gets a
                            // lighter sage so the answer is revealed.
                            val bg = when {
                                picked == null -> MaterialTheme.colorScheme.surface
                                optIdx == picked && isCorrect -> com.evtaria.noryokudo.ui.theme.Sage.copy(alpha = 0.2f)
                                optIdx == picked -> com.evtaria.noryokudo.ui.theme.Sakura.copy(alpha = 0.2f)
                                isCorrect -> com.evtaria.noryokudo.ui.theme.Sage.copy(alpha = 0.12f)
                                else -> MaterialTheme.colorScheme.surface
                            }
                            Card(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(enabled = picked == null) {
                                        onQuizOptionClick(optIdx, scope, quizPicked, deck, index, quizOptions, quizShownAt, vm, flipped, quizMode)
                                    },
                                shape = RoundedCornerShape(NKRadius.card), colors = CardDefaults.cardColors(containerColor = bg), elevation = CardDefaults.cardElevation(defaultElevation = 0.dp), border = androidx.compose.foundation.BorderStroke(1.dp, com.evtaria.noryokudo.ui.theme.Edge),
                            ) {
                                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.Top) {
                                    // Letters follow option order: A for 0, B for 1, and so on.
                                    // After a pick, the correct option's letter is always sage
                                    // even when it was not chosen.
                                    Text(('A' + optIdx).toString(), fontWeight = FontWeight.Bold, color = when {
                                        picked == null -> MaterialTheme.colorScheme.onSurfaceVariant
                                        isCorrect -> com.evtaria.noryokudo.ui.theme.Sage
                                        optIdx == picked -> com.evtaria.noryokudo.ui.theme.Sakura
                                        else -> MaterialTheme.colorScheme.onSurfaceVariant
                                    })
                                    Spacer(Modifier.width(12.dp))
                                    Text(option, fontSize = 15.sp)
                                }
                            }
                        }
                    }
                } else if (flipped.value) {
                // 4 nút đánh giá + dự báo đến hạn.
                androidx.compose.foundation.layout.Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    RATINGS.forEach { b ->
                        val baseColor = when (b.rating) {
                            1 -> com.evtaria.noryokudo.ui.theme.Sakura
                            2 -> com.evtaria.noryokudo.ui.theme.Gold
                            3 -> com.evtaria.noryokudo.ui.theme.Sage
                            else -> MaterialTheme.colorScheme.primary
                        }
                        // Dễ: nền primary, chữ accentInk.
                        val isEasy = b.rating == 4
                        Surface(
                            onClick = {
                                onRatingClick(item, b, scope, vm, deck, index, flipped, quizMode, quizOptions, quizPicked, quizShownAt)
                            },
                            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                            shape = RoundedCornerShape(NKRadius.control),
                            color = if (isEasy) MaterialTheme.colorScheme.primary else baseColor.copy(alpha = 0.12f),
                            border = if (isEasy) null else androidx.compose.foundation.BorderStroke(1.dp, baseColor.copy(alpha = 0.4f)),
                        ) {
                            Column(
                                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                                verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                val textColor = if (isEasy) com.evtaria.noryokudo.ui.theme.AccentInk else baseColor
                                Text(b.label, color = textColor, fontWeight = FontWeight.Bold)
                                // Dự báo đến hạn theo số ngày.
                                val dueText = ivsState.value?.getOrNull(b.colorKey)?.let { d ->
                                    if (d <= 0) "hôm nay" else "$d ngày"
                                }
                                dueText?.let {
                                    Text(
                                        it,
                                        // Màu phụ: màu chữ của nút, mờ đi
                                        color = (if (isEasy) com.evtaria.noryokudo.ui.theme.AccentInk else baseColor).copy(alpha = 0.75f),
                                        fontSize = 10.sp,
                                    )
                                }
                            }
                        }
                    }
                }
                } else {
                    Button(
                        onClick = { flipped.value = true },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    ) { Text("Lật thẻ") }
                }
            }
        }
    }

    if (lessonPicker.value) {
        AlertDialog(
            onDismissRequest = { lessonPicker.value = false },
            confirmButton = { TextButton(onClick = { lessonPicker.value = false }) { Text("Xong") } },
            title = { Text("Ôn theo bài") },
            text = {
                Column(
                    Modifier
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // lessonTitle is cleared before loadDeck is called, and loadDeck receives the
                    // same holder.
                    TextButton(onClick = {
                        lessonPicker.value = false; lessonTitle.value = null
                        loadDeck(scope, deck, index, flipped, lessonTitle, vm, exampleCache, quizMode, quizOptions, quizPicked, quizShownAt)
                    }) {
                        Text("Cả kho (theo hạn ngày)", fontWeight = if (lessonTitle.value == null) FontWeight.Bold else FontWeight.Normal)
                    }
                    lessons.forEach { lesson ->
                        TextButton(onClick = {
                            lessonPicker.value = false; lessonTitle.value = lesson.title
                            loadDeck(scope, deck, index, flipped, lessonTitle, vm, exampleCache, quizMode, quizOptions, quizPicked, quizShownAt)
                        }) {
                            // The highlight compares titles, so two lessons sharing a title would
                            // both show in bold.
                            Text("Bài ${lesson.id} — ${lesson.title}", fontWeight = if (lessonTitle.value == lesson.title) FontWeight.Bold else FontWeight.Normal)
                        }
                    }
                }
            },
        )
    }

    // Dialog báo câu sai
    reportTarget.value?.let { target ->
        var reason by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("wrong_meaning") }
        var note by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
        var busy by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
        var done by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
        var err by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
        val reasons = listOf(
            "wrong_meaning" to "Sai nghĩa tiếng Việt / Hán-Việt",
            "wrong_example" to "Câu ví dụ sai hoặc không tự nhiên",
            "typo" to "Sai cách đọc (Furigana / Romaji)",
            "other" to "Lỗi khác",
        )
        AlertDialog(
            onDismissRequest = { if (!busy) reportTarget.value = null },
            confirmButton = {
                Button(
                    enabled = !busy,
                    onClick = {
                        busy = true; err = null
                        scope.launch {
                            runCatching {
                                Vault.reportCard(
                                    item = target, reason = reason,
                                    note = note.trim().ifEmpty { null },
                                )
                            }
                                .onSuccess { done = true }
                                .onFailure { e -> err = e.message ?: "Không gửi được." }
                            // Runs after both success and failure, so the button is enabled again
                            // either way.
                            busy = false
                        }
                    },
                ) { Text(if (done) "Xong" else if (busy) "Đang lưu…" else "Gửi báo cáo") }
            },
            dismissButton = { TextButton(enabled = !busy, onClick = { reportTarget.value = null }) { Text("Huỷ") } },
            title = { Text("Báo câu sai") },
            text = {
                Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)) {
                    Text("Thẻ + kết quả ôn được lưu máy để đánh dấu (✓). Gửi mẫu giấu tên chỉ là tuỳ chọn, và chỉ sau khi bạn đồng ý chia sẻ.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    reasons.forEach { (v, l) ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            androidx.compose.material3.RadioButton(selected = reason == v, onClick = { reason = v })
                            Text(l, fontSize = 13.sp)
                        }
                    }
                    androidx.compose.material3.OutlinedTextField(
                        value = note, onValueChange = { note = it },
                        label = { Text("Ghi chú (tuỳ chọn)") },
                        modifier = Modifier.fillMaxWidth(), singleLine = false,
                    )
                    err?.let { Text(it, color = com.evtaria.noryokudo.ui.theme.Vermillion, fontSize = 12.sp) }
                    if (done) Text("Đã gửi — cảm ơn bạn đã bảo vệ chất lượng bộ thẻ!",
                        color = com.evtaria.noryokudo.ui.theme.Sage, fontSize = 12.sp,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
                }
            },
        )
    }
}
