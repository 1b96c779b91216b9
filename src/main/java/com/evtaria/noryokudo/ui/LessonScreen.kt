/*
 * Shows one numbered lesson. It asks the view model to load the lesson, then renders a header, a
 * five-tab body fed from vm.workspace and a review block. Each tab composable receives only its
 * slice of the workspace: vocab, kanji, grammar, the whole workspace for reading, or the quiz
 * list. The selected tab is kept with rememberSaveable, so it survives recreation. The flashcard
 * flag is only remembered, and while it is on with data loaded, the whole screen is replaced by
 * LessonFocusScreen.
 */
package com.evtaria.noryokudo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.JaTts
import com.evtaria.noryokudo.core.LessonGrammarItemDTO
import com.evtaria.noryokudo.core.LessonKanjiItemDTO
import com.evtaria.noryokudo.core.LessonQuizDTO
import com.evtaria.noryokudo.core.LessonVocabItemDTO
import com.evtaria.noryokudo.core.LessonWorkspaceDTO
import com.evtaria.noryokudo.ui.theme.NKRadius
import com.evtaria.noryokudo.ui.theme.Sage
import com.evtaria.noryokudo.ui.theme.Vermillion

/**
 * Nhãn các tab của màn hình bài học.
 */
private val TABS = listOf("Từ vựng", "Hán tự", "Ngữ pháp", "Đọc hiểu", "Kiểm tra")

/**
 * Loading is started by the effect below and read back from vm.workspace. Until the workspace is
 * non-null and vm.workspaceLoading is false, only the header and a spinner are shown. onReview and
 * onRapid default to no-ops, so callers can leave out the review actions.
 */
@Composable
fun LessonScreen(
    vm: AppViewModel,
    lessonNo: Int,
    onBack: () -> Unit,
    onOpenReview: () -> Unit = {},   // ôn tập từ vựng bài này
    onOpenRapid: () -> Unit = {}     // Rapid Review
) {
    // Index into TABS. The when below maps 0 to 3 to specific tabs, and any other value falls
    // through to the quiz.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // This is not saveable, so flashcard mode is dropped after recreation, while the selected tab
    // is kept.
    var flashcardMode by remember { mutableStateOf(false) }

    // Keyed on lessonNo, so openLesson runs once per lesson number rather than on every
    // recomposition, and runs again if the number changes.
    LaunchedEffect(lessonNo) { vm.openLesson(lessonNo) }

    val lw = vm.workspace
    // Both conditions are required. If flashcardMode is true but the workspace is null, the normal layout is
    // drawn instead, and flashcards appear once data arrives. The close callback clears flashcardMode to
    // return to the tabs.
    if (flashcardMode && lw != null) {   // chế độ Flashcard — phủ toàn màn (LessonFocusScreen)
        LessonFocusScreen(
            lw.vocab, lw.title ?: "Bài $lessonNo", { flashcardMode = false }
        )
        // Leaves LessonScreen, so nothing below is composed while flashcards cover the screen.
        return
    }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        // header
        Row(Modifier.padding(horizontal = 8.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onBack) { Icon(NkIcons.back, contentDescription = "Quay lại", tint = Vermillion) }
            Column(Modifier.weight(1f)) {
                // Before data arrives, the title falls back to the lesson number, so the header
                // never shows an empty title.
                Text(lw?.title ?: "Bài $lessonNo", fontWeight = FontWeight.Bold, fontSize = 17.sp, maxLines = 1)
                if (lw != null) {
                    Text(
                        "${lw.vocab.size} từ · ${lw.kanji.size} chữ · ${lw.grammar.size} ngữ pháp",
                        fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // % HOÀN THÀNH bài này
            vm.lessonPct[lessonNo]?.let { pct ->
                val tone = if (pct >= 100) Sage else MaterialTheme.colorScheme.secondary
                // The chip appears only when lessonPct has an entry for this lesson. A value of
                // 100 or more uses Sage, and anything lower uses the theme secondary, so 100 is
                // green and 99 is not. The background is the same tone at 10% alpha.
                Surface(shape = RoundedCornerShape(50), color = tone.copy(0.10f)) {
                    Text("$pct%", color = tone, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp))
                }
            }
        }
        // Column is inline, so this return exits LessonScreen after the header has been emitted.
        // The spinner replaces everything else even if a previous workspace is still held while
        // loading.
        if (vm.workspaceLoading || lw == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Vermillion)
            }
            return
        }

        // chạm để mở chế độ Flashcard toàn màn (LessonFocusScreen)
        Card(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).clickable { flashcardMode = true },
            shape = RoundedCornerShape(NKRadius.card)
        ) { Icon(NkIcons.study, contentDescription = "Flashcard", modifier = Modifier.padding(12.dp), tint = Vermillion) }

        // selectedTabIndex and each Tab's onClick share the same index, so the indicator and the
        // body switch together.
        ScrollableTabRow(selectedTabIndex = tab, edgePadding = 12.dp) {
            TABS.forEachIndexed { i, name ->
                Tab(selected = tab == i, onClick = { tab = i }, text = { Text(name) })
            }
        }
        // weight(1f) gives the tab content all height left between the tab row and the review
        // card, which keeps the review card pinned at the bottom.
        Box(Modifier.weight(1f)) {
            when (tab) {
                0 -> VocabTab(lw.vocab, vm.learnedKeys) { v -> vm.markLearned("vocab", v.id, v.expr) }
                1 -> KanjiTab(lw.kanji, vm.learnedKeys)
                2 -> GrammarTab(lw.grammar)
                // Reading gets the whole workspace because its passage is an optional field rather
                // than a list.
                3 -> ReadingTab(lw)
                else -> QuizTab(lw.quiz)
            }
        }

        // khối ôn tập — Ôn tập SRS + Rapid Review
        Card(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            shape = RoundedCornerShape(NKRadius.card)
        ) {
            Column(Modifier.padding(12.dp)) {
                Text("Khối ôn tập", fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(8.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Ôn từ vựng bài này
                    Button(
                        onOpenReview, Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = Vermillion)
                    ) { Icon(NkIcons.study, contentDescription = "Ôn từ vựng bài này") }
                    // Rapid Review
                    OutlinedButton(onOpenRapid, Modifier.weight(1f)) { Icon(NkIcons.skim, contentDescription = "Rapid Review") }
                }
            }
        }
    }
}

/** Chấm trạng thái học: chỉ có viền khi chưa học, tô xanh khi đã học. */
@Composable
internal fun LearnedDot(done: Boolean) {
    // The fill is added only when done, while the border is always drawn. A learned item is a
    // solid Sage circle, and an unlearned one is an outline in outlineVariant.
    Box(
        Modifier.size(10.dp)
            .let { if (done) it.background(Sage, CircleShape) else it }
            .border(1.5.dp, if (done) Sage else MaterialTheme.colorScheme.outlineVariant, CircleShape)
    )
}

// ── Tab TỪ VỰNG
@Composable
private fun VocabTab(
    vocab: List<LessonVocabItemDTO>, learned: Set<String>,
    onLearn: (LessonVocabItemDTO) -> Unit
) {
    var open by remember { mutableStateOf<String?>(null) }
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Rows are keyed by id, so ids must be unique within the list. LazyColumn rejects
        // duplicate keys.
        items(vocab, key = { it.id }) { v ->
            Card(
                Modifier.fillMaxWidth().clickable { open = if (open == v.id) null else v.id },
                shape = RoundedCornerShape(NKRadius.card)
            ) { with(LessonVocabCardContent(v, open == v.id, learned, onLearn)) { Content() } }
        }
    }
}

// ── Tab HÁN TỰ
@Composable
private fun KanjiTab(kanji: List<LessonKanjiItemDTO>, learned: Set<String>) {
    var open by remember { mutableStateOf<String?>(null) }
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Keyed by the character itself, so the same kanji must not appear twice in one lesson.
        items(kanji, key = { it.ch }) { k ->
            Card(
                Modifier.fillMaxWidth().clickable { open = if (open == k.ch) null else k.ch },
                shape = RoundedCornerShape(NKRadius.card)
            ) { KanjiCardContent(k, open == k.ch, learned) }
        }
    }
}

// ── Tab NGỮ PHÁP
@Composable
private fun GrammarTab(grammar: List<LessonGrammarItemDTO>) {
    LazyColumn(
        Modifier, contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Keyed by grammar id, and the same uniqueness rule as the vocab list applies.
        items(grammar, key = { it.id }) { g ->
            Card(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(NKRadius.card)
            ) { with(LessonScreenGrammarItemCard(g)) { Content() } }
        }
    }
}

// ── Tab ĐỌC HIỂU
@Composable
private fun ReadingTab(lw: LessonWorkspaceDTO) {
    LazyColumn(contentPadding = PaddingValues(16.dp)) {
        // The let returns Unit when a reading exists and null when it does not. In the null case
        // the elvis adds a single empty item instead.
        lw.reading?.let { r ->
            item {
                Card(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(NKRadius.card)
                ) {
                    Column(Modifier.padding(16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(r.title, fontWeight = FontWeight.Bold, fontSize = 17.sp, modifier = Modifier.weight(1f))
                            // Speaks r.audioText, which is a separate field from the displayed
                            // passageJa.
                            IconButton({ JaTts.speak(r.audioText) }) { Icon(NkIcons.speak, contentDescription = "Nghe", tint = Vermillion) }
                        }
                        Spacer(Modifier.height(10.dp))
                        Text(r.passageJa, fontSize = 16.sp, lineHeight = 28.sp)
                        Spacer(Modifier.height(14.dp))
                        Text(
                            r.passageVi, fontSize = 13.sp, lineHeight = 20.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        } ?: item { }
    }
}

// ── Tab KIỂM TRA
@Composable
private fun QuizTab(quiz: List<LessonQuizDTO>) {
    // These are only remembered, and the when in LessonScreen removes QuizTab when another tab is
    // selected. Switching away and back therefore restarts at question 1, unanswered.
    var i by remember { mutableIntStateOf(0) }
    // A value of -1 means the current question is unanswered. Any value of 0 or more is the chosen
    // option index.
    var picked by remember { mutableIntStateOf(-1) }
    if (quiz.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Bài này chưa có câu hỏi.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        return
    }
    // Clamps the index to the last question if the list is shorter than i. For example, i = 4 with
    // three questions reads quiz[2].
    val q = quiz[i.coerceAtMost(quiz.lastIndex)]
    LazyColumn(contentPadding = PaddingValues(16.dp)) {
        item {
            Text(
                "Câu ${i + 1}/${quiz.size}", fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(8.dp))
            Text(q.q, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(14.dp))
            // Once any option is picked, the correct one turns green and only a wrong pick turns
            // red. For example, with correct = 2 and picked = 0, option 2 is green, option 0 is
            // red and the rest stay neutral.
            q.options.forEachIndexed { idx, opt ->
                val correct = picked >= 0 && idx == q.correct
                val wrong = picked == idx && idx != q.correct
                // Clicks are disabled after the first pick, so an answer cannot be changed.
                Card(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable(enabled = picked < 0) { picked = idx },
                    shape = RoundedCornerShape(NKRadius.card),
                    colors = CardDefaults.cardColors(
                        containerColor = when {
                            correct -> Sage.copy(0.2f)
                            wrong -> Vermillion.copy(0.15f)
                            else -> MaterialTheme.colorScheme.surfaceVariant
                        }
                    )
                ) { Text(opt, Modifier.padding(14.dp), fontSize = 15.sp) }
            }
            // The explanation and the next step appear only after an answer has been picked.
            if (picked >= 0) {
                Spacer(Modifier.height(12.dp))
                Text(
                    q.explain, fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.height(10.dp))
                // With three questions lastIndex is 2, so indexes 0 and 1 offer a next button and
                // index 2 shows the finished message. The button advances i and resets picked to
                // -1 so the next question starts unanswered.
                if (i < quiz.lastIndex) {
                    Button({ i += 1; picked = -1 }) { Icon(NkIcons.forward, contentDescription = "Câu tiếp") }
                } else Text("✓ Đã hết câu hỏi của bài này", color = Sage, fontWeight = FontWeight.Bold)
            }
        }
    }
}
