/*
 * Shows reading passages for the view model's current level, filtered by genre, and runs a
 * multiple-choice quiz on the one the user opens. ReaderScreen holds the list state and fetches
 * through load whenever the level, genre or VIP lock changes. It switches between three views: the
 * lock card, the passage list, or PassageDetail for the selected passage. PassageDetail keeps its
 * answers and submitted flag locally and scores them on the device. LockedCard is public and takes
 * the section name and level as parameters.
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.ReadingPassageDTO
import com.evtaria.noryokudo.core.VipGate
import com.evtaria.noryokudo.core.vipActive
import com.evtaria.noryokudo.ui.theme.NKRadius
import com.evtaria.noryokudo.ui.theme.Sage
import com.evtaria.noryokudo.ui.theme.Vermillion
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// MARK: - Reading (Đọc hiểu)

private val GENRES: List<Pair<String, String>> = listOf(
    "" to "T\u1ea5t c\u1ea3",
    "short" to "V\u0103n ng\u1eafn",
    "medium" to "V\u0103n v\u1eeba",
    "long" to "V\u0103n d\u00e0i",
    "info_search" to "Tra c\u1ee9u tin",
)

/**
 * Returns the label paired with a genre key, or the key itself when no entry matches. For example
 * "short" gives its label, while an unlisted "xyz" comes back as "xyz".
 */
private fun genreLabel(g: String): String = GENRES.firstOrNull { it.first == g }?.second ?: g

@Composable
fun ReaderScreen(vm: AppViewModel, onNeedPro: () -> Unit = {}) {
    val user by vm.user.collectAsState()
    var passages by remember { mutableStateOf<List<ReadingPassageDTO>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Starts on the first GENRES key, so the first chip is selected at entry. load turns this
    // empty key into a null genre.
    var genre by remember { mutableStateOf("") }
    // A non-null value replaces the list with PassageDetail, and setting it back to null returns
    // to the list.
    var selected by remember { mutableStateOf<ReadingPassageDTO?>(null) }

    val level = vm.level
    // Recomputed on every recomposition. A null user counts as not VIP, so the lock can change as
    // soon as the user flow emits.
    val vipLocked = VipGate.isLevelLocked(level, user?.vipActive == true)

    // Runs on first entry and again whenever level, genre or the lock changes; each run cancels the
    // previous run's fetch. While the level is locked nothing is fetched, so passages keep whatever
    // was last loaded.
    LaunchedEffect(level, genre, vipLocked) { if (!vipLocked) load(this, { i -> loading = i }, { error = it }, vm, genre) { passages = it } }

    // VIP gate \u2014 locked levels show the upgrade card instead of the content.
    if (vipLocked) {
        // The early return means the lock card replaces the whole screen, with no header or chips.
        LockedCard(section = "Đọc hiểu", level = vm.level, onUpgrade = onNeedPro)
        return
    }

    // The delegated var is copied to a local so the null check smart-casts for the call below.
    val current = selected
    if (current != null) {
        // When selected is cleared, PassageDetail leaves composition and its remembered answers
        // are dropped. Opening a passage again always starts an unanswered quiz.
        PassageDetail(current, onBack = { selected = null })
        return
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(16.dp))
        Text("Đọc hiểu \u00b7 ${vm.level}", fontWeight = FontWeight.Bold, fontSize = 19.sp)
        Spacer(Modifier.height(12.dp))

        // Genre filter.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip counts as selected by comparing keys. Tapping one only sets genre, and the
            // changed genre restarts the LaunchedEffect above.
            items(GENRES.size) { i ->
                FilterChip(
                    selected = genre == GENRES[i].first,
                    onClick = { genre = GENRES[i].first },
                    label = { Text(GENRES[i].second) },
                )
            }
        }
        Spacer(Modifier.height(10.dp))

        // The branch order matters. While a fetch runs, the spinner hides everything else. After a
        // failure, the error text is shown instead of any passages kept from an earlier load.
        // Because load clears error first, an old message does not survive a retry.
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Vermillion) }
            error != null -> Text(error!!, color = MaterialTheme.colorScheme.error, fontSize = 13.sp, modifier = Modifier.padding(top = 16.dp))
            // This shows only after a successful load that returned nothing, because loading
            // starts as true before the first fetch.
            passages.isEmpty() -> Text("Corpus ch\u01b0a c\u00f3 b\u00e0i ${vm.level} \u2014 th\u1eed level kh\u00e1c", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, modifier = Modifier.padding(top = 16.dp))
            else -> LazyColumn(contentPadding = PaddingValues(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Items are keyed by passage id, so ids must be unique within a response.
                // LazyColumn rejects duplicate keys.
                items(passages, key = { it.id }) { p ->
                    Card(Modifier.fillMaxWidth().clickable { selected = p }, RoundedCornerShape(NKRadius.card)) {
                        Column(Modifier.padding(14.dp)) {
                            Text(p.topic, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The fetch runs in the effect's scope, so a newer run cancels it; a cancelled fetch writes
 * nothing. Loading is switched on and the old error cleared before the request, and loading is
 * switched off after both success and failure.
 */
private fun load(scope: CoroutineScope, setLoading: (Boolean) -> Unit, setError: (String?) -> Unit, vm: AppViewModel, genre: String, setItems: (List<ReadingPassageDTO>) -> Unit) {
    // The coroutine belongs to the LaunchedEffect's scope, which is what lets a newer key change
    // cancel it.
    scope.launch {
        setLoading(true); setError(null)
        // runCatching also catches CancellationException. Rethrowing it stops a cancelled run from
        // setting the error message and skipping straight to setLoading(false).
        runCatching {
            // The level is read from vm when the request is sent. An empty genre key becomes null
            // here.
            setItems(NoryokudoApi.readingPassages(vm.level, genre.ifEmpty { null }))
        }.onFailure { if (it is CancellationException) throw it; setError("Không tải được — kiểm tra kết nối") }
        // This line is not reached when the run was cancelled. The newer run has already set
        // loading back to true, so the spinner stays up.
        setLoading(false)
    }
}

// MARK: - Passage detail + interactive MCQ

@Composable
private fun PassageDetail(p: ReadingPassageDTO, onBack: () -> Unit) {
    // Shared by the whole passage, not per question, and resets to hidden each time the detail
    // opens.
    var showVi by remember { mutableStateOf(false) }

    // Answers: question index \u2192 chosen option idx.
    val answers = remember { mutableStateMapOf<Int, Int>() }
    // Flips only one way, from false to true. After that, options cannot be tapped and the score
    // card replaces the submit button. Only leaving the detail resets it.
    var submitted by remember { mutableStateOf(false) }

    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 20.dp),
        contentPadding = PaddingValues(bottom = 32.dp),
    ) {
        item {
            Spacer(Modifier.height(16.dp))
            Row(Modifier.clickable(onClick = onBack), verticalAlignment = Alignment.CenterVertically) {
                Icon(NkIcons.back, null, Modifier.size(18.dp), tint = Vermillion)
                Text(" Quay l\u1ea1i", color = Vermillion, fontSize = 14.sp)
            }
            Spacer(Modifier.height(10.dp))
            Text(p.topic, fontWeight = FontWeight.Bold, fontSize = 17.sp)
            Spacer(Modifier.height(10.dp))

            // Passage card.
            Card(Modifier.fillMaxWidth(), RoundedCornerShape(NKRadius.card)) {
                Column(Modifier.padding(16.dp)) {
                    Text(p.passageJa, fontSize = 15.sp, lineHeight = 26.sp)
                    // The translation toggle appears only when passageVi is non-null and
                    // non-empty.
                    p.passageVi?.takeIf { it.isNotEmpty() }?.let { vi ->
                        TextButton(onClick = { showVi = !showVi }) {
                            Text(if (showVi) "\u1ea8n b\u1ea3n d\u1ecbch" else "Hi\u1ec7n b\u1ea3n d\u1ecbch", color = Vermillion, fontSize = 13.sp)
                        }
                        if (showVi) Text(vi, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, lineHeight = 22.sp)
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
        }

        // Questions \u2014 interactive MCQ.
        items(p.questions.size) { qi ->
            val q = p.questions[qi]
            // Each question gets its own card, and its index qi is the key used in answers.
            Card(Modifier.fillMaxWidth().padding(vertical = 5.dp), RoundedCornerShape(NKRadius.card)) {
                Column(Modifier.padding(14.dp)) {
                    Text("${qi + 1}. ${q.questionJa}", fontWeight = FontWeight.Medium, fontSize = 14.sp)
                    q.questionVi?.takeIf { it.isNotEmpty() }?.let { vi ->
                        Text(vi, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                    Spacer(Modifier.height(8.dp))

                    // Options \u2014 tappable before submission.
                    q.options.forEachIndexed { i, opt ->
                        val chosen = answers[qi] == i
                        // After submission, the correct option is marked on every question,
                        // including those answered wrongly.
                        val isCorrect = submitted && i == q.answerIndex
                        // A wrong mark needs both: this option was chosen and it is not the
                        // answer. So at most one option per question is wrong.
                        val isWrong = submitted && chosen && i != q.answerIndex

                        // Tapping an option overwrites the map entry for this question, so each
                        // question holds at most one answer. Tapping is disabled once submitted.
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 3.dp)
                                .clickable(enabled = !submitted) { answers[qi] = i }
                                .padding(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The checks run in order, so correct outranks wrong and wrong
                            // outranks chosen. For example, if the user picked option 2 and the
                            // answer is 0, option 0 shows the check, option 2 the close icon, and
                            // the rest plain circles.
                            Icon(
                                when {
                                    isCorrect -> NkIcons.checkCircle
                                    isWrong -> NkIcons.close
                                    chosen -> NkIcons.target
                                    else -> NkIcons.circle
                                },
                                null, Modifier.size(16.dp),
                                tint = when {
                                    isCorrect -> Sage
                                    isWrong -> Vermillion
                                    chosen -> Vermillion
                                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                                },
                            )
                            Spacer(Modifier.padding(4.dp))
                            // Before submission the text stays in the normal color even when
                            // chosen; only the icon and its tint show the choice.
                            Text(opt,
                                color = when {
                                    isCorrect -> Sage
                                    isWrong -> Vermillion
                                    else -> MaterialTheme.colorScheme.onSurface
                                },
                                fontSize = 14.sp)
                        }
                    }

                    // Explanation \u2014 revealed after submission only.
                    if (submitted) {
                        // The explanation appears only after submission and only if explanationVi
                        // is non-empty.
                        q.explanationVi?.takeIf { it.isNotEmpty() }?.let { expl ->
                            Spacer(Modifier.height(6.dp))
                            Row(verticalAlignment = Alignment.Top) {
                                Icon(NkIcons.lightbulb, null, Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                                Spacer(Modifier.width(4.dp))
                                Text(expl, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    }
                }
            }
        }

        // Submit button / score \u2014 only shown when there are questions.
        if (p.questions.isNotEmpty()) {
            item {
                Spacer(Modifier.height(8.dp))
                if (!submitted) {
                    // answers only ever gets keys from question indices, so a size equal to the
                    // question count means every question has an answer. For example, with 3
                    // questions and 2 answered, the button shows the 3 and the 2 and stays
                    // disabled.
                    val allAnswered = answers.size == p.questions.size
                    // The card is always drawn, but it becomes clickable only when allAnswered is
                    // true.
                    Card(
                        Modifier.fillMaxWidth().clickable(enabled = allAnswered) { submitted = true },
                        RoundedCornerShape(NKRadius.card),
                    ) {
                        Box(Modifier.fillMaxWidth().padding(14.dp), contentAlignment = Alignment.Center) {
                            Text(
                                if (allAnswered) "N\u1ed9p b\u00e0i" else "Tr\u1ea3 l\u1eddi h\u1ebft ${p.questions.size} c\u00e2u (${answers.size} xong)",
                                color = if (allAnswered) Vermillion else MaterialTheme.colorScheme.onSurfaceVariant,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                } else {
                    // Score summary.
                    val score = p.questions.indices.count { answers[it] == p.questions[it].answerIndex }
                    // The score counts questions whose stored option equals answerIndex. For
                    // example, 3 right out of 4 shows 3/4 in Vermillion; only a full score uses
                    // Sage.
                    Card(Modifier.fillMaxWidth(), RoundedCornerShape(NKRadius.card)) {
                        Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("K\u1ebft qu\u1ea3: $score/${p.questions.size}", fontWeight = FontWeight.Bold, fontSize = 16.sp,
                                color = if (score == p.questions.size) Sage else Vermillion)
                        }
                    }
                }
            }
        }
    }
}

/** Reusable VIP-locked placeholder card with an Upgrade CTA. */
@Composable
fun LockedCard(section: String, level: String, onUpgrade: () -> Unit) {
    // The card fills the screen. The whole card is the upgrade target, with no separate button.
    Column(Modifier.fillMaxSize().padding(20.dp)) {
        Spacer(Modifier.height(24.dp))
        Card(Modifier.fillMaxWidth().clickable(onClick = onUpgrade), RoundedCornerShape(NKRadius.card)) {
            Column(Modifier.padding(20.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(NkIcons.lock, null, Modifier.size(16.dp), tint = Vermillion)
                    Spacer(Modifier.width(6.dp))
                    // The title is built from the section and level the caller passes, such as the
                    // reader's section name and vm.level.
                    Text("$section $level dành cho VIP", fontWeight = FontWeight.SemiBold)
                }
                Spacer(Modifier.height(4.dp))
                Text("Nâng cấp VIP để mở khoá toàn bộ nội dung N4–N1 →",
                    fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
