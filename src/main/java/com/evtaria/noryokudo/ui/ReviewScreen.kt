/*
 * Runs a review session over vault cards, either as flip cards rated with four buttons or as a
 * multiple-choice quiz on the Vietnamese meaning. ReviewScreen owns all session state in
 * remembered holders and passes them to plain helper functions that change them: loadDeck fills
 * the deck, rate and pickQuiz advance the index, deleteCard removes cards, and dealQuiz rebuilds
 * the options for whichever card is current. Each rating goes to Vault and SyncStore in a
 * coroutine while the next card shows at once. A lesson picker reloads the deck from one lesson,
 * and a per-card menu opens a report dialog or deletes the card.
 */
package com.evtaria.noryokudo.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.CourseLessonDTO
import com.evtaria.noryokudo.core.JaTts
import com.evtaria.noryokudo.core.LessonItems
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.Prefs
import com.evtaria.noryokudo.core.SessionStore
import com.evtaria.noryokudo.core.StreakStore
import com.evtaria.noryokudo.core.SyncStore
import com.evtaria.noryokudo.core.Vault
import com.evtaria.noryokudo.core.VaultItemState
import com.evtaria.noryokudo.ui.theme.AccentInk
import com.evtaria.noryokudo.ui.theme.Edge
import com.evtaria.noryokudo.ui.theme.Gold
import com.evtaria.noryokudo.ui.theme.NKRadius
import com.evtaria.noryokudo.ui.theme.PaperShadow
import com.evtaria.noryokudo.ui.theme.Sage
import com.evtaria.noryokudo.ui.theme.Sakura
import com.evtaria.noryokudo.ui.theme.Vermillion
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The third value is the position in intervalPreviews. intervalPreviews holds the previews for
 * ratings 1..4 in order, so it always equals rating − 1. For example, "Tốt" (rating 3) reads
 * intervalPreviews[2].
 */
private val RATINGS = listOf(
    RatingButton("Lại", 1, 0), RatingButton("Khó", 2, 1),
    RatingButton("Tốt", 3, 2), RatingButton("Dễ", 4, 3),
)

/** Màn ôn thẻ: lật thẻ hoặc làm trắc nghiệm. */
@Composable
fun ReviewScreen(vm: AppViewModel, onBack: () -> Unit) {
    // Null means the deck is still loading and shows a spinner. loadDeck sets it back to null
    // before each load, so the screen never shows a half-built deck.
    val deck = remember { mutableStateOf<List<VaultItemState>?>(null) }
    // Position of the current card. It may reach deck.size, and that state is what the "Xong phiên
    // ôn tập" branch tests for, so it is not clamped.
    val index = remember { mutableIntStateOf(0) }
    val flipped = remember { mutableStateOf(false) }
    // Chế độ ôn: thẻ (flashcard) hoặc trắc nghiệm
    val quizMode = remember { mutableStateOf(false) }
    // Answer texts for the current card in display order. dealQuiz rebuilds them whenever the card
    // or deck changes in quiz mode.
    val quizOptions = remember { mutableStateOf<List<String>>(emptyList()) }
    // Index of the chosen option, or null while unanswered. A non-null value locks the options and
    // turns on the right and wrong colouring until dealQuiz clears it.
    val quizPicked = remember { mutableStateOf<Int?>(null) }
    // Wall-clock milliseconds at which the current options were dealt. pickQuiz subtracts this
    // from the click time to choose the rating.
    val quizShownAt = remember { mutableStateOf(0L) }
    // Bài đang ôn
    val lessonTitle = remember { mutableStateOf<String?>(null) }
    // Controls whether the lesson picker dialog at the bottom of the screen is shown.
    val lessonPicker = remember { mutableStateOf(false) }
    // Số ngày đến hạn tiếp cho 4 nút đánh giá
    val intervalPreviews = remember { mutableStateOf<List<Int>?>(null) }
    // Báo câu sai
    val cardMenu = remember { mutableStateOf(false) }
    // A non-null card opens the report dialog for that card. Setting it back to null closes the
    // dialog.
    val reportTarget = remember { mutableStateOf<VaultItemState?>(null) }
    // Maps an "itemType:itemKey" string to a (Japanese example, Vietnamese translation) pair.
    // loadDeck prefills it from a lesson, and ensureExample fills it on demand.
    val exampleCache = remember { mutableStateMapOf<String, Pair<String, String>>() }
    // One scope shared by every helper. Rating, deleting, loading and report sending all launch
    // into it, so those jobs end when the screen leaves composition.
    val scope = rememberCoroutineScope()
    vm.user.collectAsState()
    // Course lessons offered in the picker dialog. When the list is empty, reviewScreenLessons
    // shows a hint instead of rows.
    val lessons = vm.lessons

    // Keyed on both the index and the deck, so the example lookup runs again after each advance
    // and after each reload. A lookup still in flight is cancelled when either key changes.
    LaunchedEffect(index.intValue, deck.value) {
        // While loading, or once the index has run past the end, there is no card, so no lookup is
        // made.
        val item = deck.value?.getOrNull(index.intValue) ?: return@LaunchedEffect
        ensureExample(exampleCache, item)
    }

    // Runs once per entry to the screen. With no lesson number, loadDeck fills the deck from the
    // cards that are due.
    LaunchedEffect(Unit) {
        loadDeck(scope, deck, index, flipped, lessonTitle, vm, exampleCache, quizMode, quizOptions, quizPicked, quizShownAt)
    }

    // Khi thẻ đã lật ở chế độ thẻ, tính 4 mốc ngày đến hạn tiếp bằng
    // chính engine xếp lịch sẽ áp dụng.
    LaunchedEffect(index.intValue, flipped.value) {
        // Cleared first, so the buttons never show the previous card's day counts while the new
        // ones are being worked out.
        intervalPreviews.value = null
        // The deck is not one of the effect's keys, so this reads whichever deck is current when
        // the index or flip state changes.
        val item = deck.value?.getOrNull(index.intValue) ?: return@LaunchedEffect
        // Previews only matter for the rating row, which appears only for a flipped card outside
        // quiz mode.
        if (!flipped.value || quizMode.value) return@LaunchedEffect
        // One call per rating, 1 through 4, in order, so list position equals rating − 1, as
        // RATINGS expects. A call that throws counts as 0 days, and the button then reads "hôm
        // nay".
        intervalPreviews.value = (1..4).map { runCatching { Vault.previewIntervalDays(item, it) }.getOrDefault(0) }
    }

    // Layout order from top to bottom: header row, mode and lesson row, progress bar, then the
    // card area chosen by the when block below.
    Column(Modifier.fillMaxSize().padding(20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("← Học", fontSize = 13.sp) }
            Spacer(Modifier.weight(1f))
            // The hints menu is hidden in quiz mode, because the quiz card shows none of the
            // hideable fields.
            if (!quizMode.value) RecallHintsMenu()
            // Menu tuỳ chọn của thẻ đang ôn
            deck.value?.getOrNull(index.intValue)?.let { cur ->
                Box {
                    // The options icon only appears while a current card exists. The loading,
                    // empty and finished states have no card to report or delete.
                    Icon(
                        NkIcons.more, contentDescription = "Tuỳ chọn thẻ",
                        modifier = Modifier
                            .clickable { cardMenu.value = true }
                            .padding(8.dp)
                            .size(20.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The menu is bound to the card that was current when it opened.
                    // reviewCardMenu closes it before it acts.
                    DropdownMenu(expanded = cardMenu.value, onDismissRequest = { cardMenu.value = false }) {
                        // Both items act on cur and close the menu. Delete changes the deck
                        // directly, and Report opens the dialog by setting reportTarget.
                        reviewCardMenu(cur, scope, vm, cardMenu, reportTarget, deck, flipped)
                    }
                }
            }
            // The counter is capped at the deck size, so the finished state reads "5/5" rather
            // than "6/5" when index is 5 and the deck holds 5 cards. Cards re-queued after an
            // "again" rating make the total grow.
            deck.value?.let { d -> Text("${minOf(index.intValue + 1, d.size)}/${d.size}", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // Chế độ ôn + chọn bài
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Going back to card mode leaves the quiz options and pick untouched. They are rebuilt
            // the next time quiz mode is chosen.
            FilterChip(selected = !quizMode.value, onClick = { quizMode.value = false },
                label = { Text("Thẻ") })
            Spacer(Modifier.width(8.dp))
            // Entering quiz mode deals options for the current card straight away, so the option
            // list is never left empty or stale from an earlier card.
            FilterChip(selected = quizMode.value, onClick = { quizMode.value = true; dealQuiz(deck, index, quizOptions, quizPicked, quizShownAt) },
                label = { Text("Trắc nghiệm") })
            Spacer(Modifier.weight(1f))
            // The label shows the loaded lesson's title, or "Chọn bài" while the deck comes from
            // the whole vault.
            TextButton(onClick = { lessonPicker.value = true }) {
                // lessonTitle is set only after a lesson workspace loads. A failed lesson load
                // leaves the label reading "Chọn bài".
                Text(lessonTitle.value ?: "Chọn bài", fontSize = 13.sp)
            }
        }
        // Tiến độ của deck đang ôn
        deck.value?.takeIf { it.isNotEmpty() }?.let { d ->
            LinearProgressIndicator(
                progress = { reviewProgress(d, index) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp),
                color = Vermillion,
                trackColor = Edge,
            )
        }
        // A fixed gap keeps the card area in place whether or not the progress bar is drawn.
        Spacer(Modifier.height(8.dp))

        // The branch order matters. The null check comes first, so the `!!` in the later branches
        // cannot fail, and the empty check comes before the index check, because an empty deck
        // would also pass index >= size.
        when {
            // Shown during every load, including reloads from the lesson picker, because loadDeck
            // sets the deck to null first.
            deck.value == null -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator(color = Vermillion)
            }
            // Reached when nothing is due, when a lesson load fails or returns no items, or when
            // the last card is deleted.
            deck.value!!.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Empty-state icon for a deck with no cards.
                    Icon(
                        NkIcons.checkCircle,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        tint = Sage,
                    )
                    // Spacing between the icon and the "no due cards" heading.
                    Spacer(Modifier.height(8.dp))
                    // Heading shown when the deck holds no cards at all.
                    Text("Hết thẻ đến hạn", fontWeight = FontWeight.Bold)
                    // Points the user to lessons as the way to add more cards to the vault.
                    Text("Mở bài học để nạp thêm thẻ vào vault", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                }
            }
            // The index has passed the last card. rate increments it without a bound check, and
            // deleteCard can shrink the deck under it. Either way the session ends here.
            index.intValue >= deck.value!!.size -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                // Finished-session layout: icon, heading and a button that leaves the screen.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Icon for the finished-session state.
                    Icon(
                        NkIcons.course,
                        contentDescription = null,
                        modifier = Modifier.size(52.dp),
                        tint = Vermillion,
                    )
                    // Spacing between the icon and the heading.
                    Spacer(Modifier.height(8.dp))
                    // Heading shown once every card in the deck has been rated.
                    Text("Xong phiên ôn tập", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    // Gap above the button that leaves the screen.
                    Spacer(Modifier.height(10.dp))
                    // Hết phiên: quay về màn trước.
                    Button(onClick = onBack) { Text("Quay lại bài học") }
                }
            }
            else -> {
                // The checks above guarantee the deck is non-null and the index is in range here.
                val item = deck.value!![index.intValue]
                // The card stays 340 dp tall in every state, so the area below it keeps its
                // position as the content changes.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(340.dp)
                        .shadow(
                            elevation = 2.dp,
                            shape = RoundedCornerShape(NKRadius.card),
                            clip = false,
                            ambientColor = PaperShadow,
                            spotColor = PaperShadow,
                        )
                        .clickable(enabled = !quizMode.value) { flipped.value = !flipped.value },
                    shape = RoundedCornerShape(NKRadius.card), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface), elevation = CardDefaults.cardElevation(defaultElevation = 0.dp), border = BorderStroke(1.dp, Edge),
                ) { ReviewCardContent(item, exampleCache, quizMode, flipped) }
                // Gap between the card and the answer controls below it.
                Spacer(Modifier.height(20.dp))
                // Quiz mode replaces both the rating row and the flip button with the option list.
                if (quizMode.value) {
                    // One card per option, spaced 8 dp apart.
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Read once per composition, so every option is coloured against the same
                        // pick.
                        val picked = quizPicked.value
                        // Options are compared by text. Any option equal to the card's meaningVi
                        // counts as correct.
                        quizOptions.value.forEachIndexed { optIdx, option ->
                            val isCorrect = option == item.meaningVi
                            // Before a pick every option looks the same. After a pick, the chosen
                            // option turns green if right and pink if wrong, and the right answer
                            // is tinted more faintly when it was not the one chosen.
                            val bg = when {
                                // No pick yet: plain surface colour.
                                picked == null -> MaterialTheme.colorScheme.surface
                                // Chosen and correct: the stronger green tint.
                                optIdx == picked && isCorrect -> Sage.copy(alpha = 0.2f)
                                // Chosen but wrong: pink tint.
                                optIdx == picked -> Sakura.copy(alpha = 0.2f)
                                // Not chosen but correct: the fainter green tint reveals the right
                                // answer.
                                isCorrect -> Sage.copy(alpha = 0.12f)
                                else -> MaterialTheme.colorScheme.surface
                            }
                            // Clicks are disabled once an option is picked, which blocks a second
                            // answer during the feedback delay.
                            Card(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(enabled = picked == null) {
                                        // The option index is passed through to pickQuiz, which
                                        // checks the lock again and schedules the rating.
                                        onQuizOptionClick(optIdx, scope, quizPicked, deck, index, quizOptions, quizShownAt, vm, flipped, quizMode)
                                    },
                                shape = RoundedCornerShape(NKRadius.card), colors = CardDefaults.cardColors(containerColor = bg), elevation = CardDefaults.cardElevation(defaultElevation = 0.dp), border = BorderStroke(1.dp, Edge),
                            ) {
                                // Letter on the left, answer text on the right, aligned to the top
                                // for answers that wrap.
                                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.Top) {
                                    // Letters follow list order, so index 0 is A and index 3 is D.
                                    Text(('A' + optIdx).toString(), fontWeight = FontWeight.Bold, color = when {
                                        // Before a pick every letter is neutral.
                                        picked == null -> MaterialTheme.colorScheme.onSurfaceVariant
                                        // After a pick the correct option's letter turns green,
                                        // whether or not it was chosen.
                                        isCorrect -> Sage
                                        // A chosen wrong option's letter turns pink.
                                        optIdx == picked -> Sakura
                                        else -> MaterialTheme.colorScheme.onSurfaceVariant
                                    })
                                    // Gap between the letter and the answer text.
                                    Spacer(Modifier.width(12.dp))
                                    // The answer text as dealt, with no truncation.
                                    Text(option, fontSize = 15.sp)
                                }
                            }
                        }
                    }
                } else if (flipped.value) {
                // 4 nút đánh giá + dự báo đến hạn.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // One equal-width button per entry in RATINGS, from "Lại" (1) to "Dễ" (4),
                    // left to right.
                    RATINGS.forEach { b ->
                        val baseColor = when (b.rating) {
                            // Rating 1 ("Lại") uses the pink tone.
                            1 -> Sakura
                            // Rating 2 ("Khó") uses gold.
                            2 -> Gold
                            // Rating 3 ("Tốt") uses green.
                            3 -> Sage
                            else -> MaterialTheme.colorScheme.primary
                        }
                        // Dễ: nền primary, chữ accentInk.
                        val isEasy = b.rating == 4
                        // The button passes the rating, not the label, through onRatingClick to
                        // rate.
                        Surface(
                            onClick = {
                                onRatingClick(item, b, scope, vm, deck, index, flipped, quizMode, quizOptions, quizPicked, quizShownAt)
                            },
                            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                            shape = RoundedCornerShape(NKRadius.control),
                            color = if (isEasy) MaterialTheme.colorScheme.primary else baseColor.copy(alpha = 0.12f),
                            border = if (isEasy) null else BorderStroke(1.dp, baseColor.copy(alpha = 0.4f)),
                        ) {
                            // Keeps the label and the day count centred in a button at least 48 dp
                            // tall.
                            Column(
                                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                // AccentInk on the filled "Dễ" button. The other buttons use their
                                // own base colour.
                                val textColor = if (isEasy) AccentInk else baseColor
                                // The label text for this rating.
                                Text(b.label, color = textColor, fontWeight = FontWeight.Bold)
                                // Dự báo đến hạn theo số ngày.
                                val dueText = intervalPreviews.value?.getOrNull(b.previewIndex)?.let { d ->
                                    if (d <= 0) "hôm nay" else "$d ngày"
                                }
                                // The day line is drawn only when a preview exists for this
                                // rating.
                                dueText?.let {
                                    // The day count uses the button's text colour at 75% opacity.
                                    Text(
                                        it,
                                        // Màu phụ: màu chữ của nút, mờ đi
                                        color = (if (isEasy) AccentInk else baseColor).copy(alpha = 0.75f),
                                        fontSize = 10.sp,
                                    )
                                }
                            }
                        }
                    }
                }
                } else {
                    // Flips the card. Tapping the card itself also toggles flipped, and that tap
                    // works both ways.
                    Button(
                        onClick = { flipped.value = true },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    ) { Text("Lật thẻ") }
                }
            }
        }
    }

    // The dialog stays open until "Xong", an outside dismiss, or a choice in the list closes it.
    if (lessonPicker.value) {
        // Both the "Xong" button and the outside dismiss only hide the dialog. They do not reload
        // the deck.
        AlertDialog(
            onDismissRequest = { lessonPicker.value = false },
            confirmButton = { TextButton(onClick = { lessonPicker.value = false }) { Text("Xong") } },
            title = { Text("Ôn theo bài") },
            text = {
                // reviewScreenLessons scrolls its own rows, so this column only caps the height.
                Column(
                    Modifier
                        .heightIn(max = 420.dp),
                ) {
                    // Whole-vault review: closes the dialog and reloads the due cards. loadDeck is
                    // called without a lesson number, and it clears lessonTitle again itself.
                    TextButton(onClick = {
                        lessonPicker.value = false; lessonTitle.value = null
                        loadDeck(scope, deck, index, flipped, lessonTitle, vm, exampleCache, quizMode, quizOptions, quizPicked, quizShownAt)
                    }) {
                        // Bold marks this entry as the current source while no lesson is loaded.
                        Text("Cả kho (theo hạn ngày)", fontWeight = if (lessonTitle.value == null) FontWeight.Bold else FontWeight.Normal)
                    }
                    // Lesson rows reload the deck through onLessonPicked with the same state
                    // holders, so both paths reset the session the same way.
                    reviewScreenLessons(
                        lessons, scope, vm, lessonPicker, deck, index, flipped, lessonTitle, exampleCache,
                        quizMode, quizOptions, quizPicked, quizShownAt,
                    )
                }
            },
        )
    }

    // Dialog báo câu sai
    reportTarget.value?.let { target ->
        // Holders rather than delegates: reportContent and submitReport take them as they are.
        val reason = remember { mutableStateOf("wrong_meaning") }
        // These states are remembered inside the branch that runs only while reportTarget is set.
        // Closing the dialog removes them from composition, so the next report starts again with
        // "wrong_meaning", an empty note and no error.
        val note = remember { mutableStateOf("") }
        // Set while a send is in flight. It disables both buttons and blocks outside dismissal, so
        // the dialog cannot close under a running send.
        val busy = remember { mutableStateOf(false) }
        // After a successful send, the confirm button turns into "Xong", which closes the form
        // instead of sending again.
        val done = remember { mutableStateOf(false) }
        // Error text from a failed send. The confirm handler clears it before each new attempt.
        val err = remember { mutableStateOf<String?>(null) }
        // Pairs of issue code and label. The first item of each pair is what the radio rows store
        // in reason.
        val reasons = listOf(
            "wrong_meaning" to "Sai nghĩa tiếng Việt / Hán-Việt",
            "wrong_example" to "Câu ví dụ sai hoặc không tự nhiên",
            "typo" to "Sai cách đọc (Furigana / Romaji)",
            "other" to "Lỗi khác",
        )
        // The dialog text shows the privacy notice above the scrollable form built by
        // reportContent.
        AlertDialog(
            onDismissRequest = { if (!busy.value) reportTarget.value = null },
            confirmButton = {
                Button(
                    enabled = !busy.value,
                    onClick = {
                        // Once sent, "Xong" closes the form.
                        if (done.value) { reportTarget.value = null; return@Button }
                        busy.value = true; err.value = null
                        // submitReport sends the reason as the report's issue through Vault.reportCard,
                        // then sets done or err, and clears busy either way.
                        scope.launch { submitReport(target, reason, note, done, err, busy) }
                    },
                ) { Text(if (done.value) "Xong" else if (busy.value) "Đang lưu…" else "Gửi báo cáo") }
            },
            dismissButton = { TextButton(enabled = !busy.value, onClick = { reportTarget.value = null }) { Text("Huỷ") } },
            title = { Text("Báo câu sai") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Privacy notice shown above the form.
                    Text("Thẻ + kết quả ôn được lưu máy để đánh dấu (✓). Gửi mẫu giấu tên chỉ là tuỳ chọn, và chỉ sau khi bạn đồng ý chia sẻ.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    // The same reason, note, done and err holders that submitReport reads and
                    // writes, so the form shows the result of each send.
                    reportContent(reasons, target, done, reason, note, err)
                }
            },
        )
    }
}

// ── Quiz: deal 1 correct + up to 3 random wrong Vietnamese meanings (shuffled) ───
private fun dealQuiz(
    deck: MutableState<List<VaultItemState>?>, idx: MutableIntState, quizOptions: MutableState<List<String>>,
    quizPicked: MutableState<Int?>, quizShownAt: MutableState<Long>,
) {
    // Does nothing when there is no current card, for example during a load or after the last
    // card, and leaves the previous options in place.
    val c = deck.value?.getOrNull(idx.intValue) ?: return
    // Distractors come only from cards of the same type in the current deck. Empty meanings, the
    // correct meaning itself, and meanings starting with the three listed prefixes are excluded.
    // After de-duplication, three at most are picked at random.
    val distractors = deck.value!!
        .filter { it.itemType == c.itemType }
        .mapNotNull { it.meaningVi?.takeIf { m -> m.isNotEmpty() && m != c.meaningVi && !m.startsWith("Cấu trúc") && !m.startsWith("Nghĩa:") && !m.startsWith("Cách dùng") } }
        .distinct().shuffled().take(3)
    // The correct meaning is shuffled in with the distractors. A deck with only one other usable
    // meaning of the same type gives two options.
    quizOptions.value = (listOfNotNull(c.meaningVi) + distractors).shuffled()
    // Unlocks the option cards for the new question.
    quizPicked.value = null
    // Starts the answer timer that pickQuiz uses to choose the rating.
    quizShownAt.value = System.currentTimeMillis()
}

// Resets the review state and loads either the due items or the items of the given lesson.
// A failed lesson load ends in an empty deck; a failed single upsert is skipped.
private fun loadDeck(
    scope: CoroutineScope, deckState: MutableState<List<VaultItemState>?>, idxState: MutableIntState,
    flippedState: MutableState<Boolean>, lessonTitleState: MutableState<String?>, vm: AppViewModel,
    exampleCache: SnapshotStateMap<String, Pair<String, String>>,
    quizModeState: MutableState<Boolean>, quizOptions: MutableState<List<String>>,
    quizPicked: MutableState<Int?>, quizShownAt: MutableState<Long>,
    lessonNo: Int? = null,
) {
    // Property delegates over the passed holders, so plain assignments below write straight into
    // the screen's state.
    var deck by deckState; var idx by idxState; var flipped by flippedState
    var lessonTitle by lessonTitleState; val quizMode by quizModeState
    // The reset runs before the coroutine starts. The spinner shows at once, and a reload also
    // drops the previous lesson title.
    deck = null; idx = 0; flipped = false; lessonTitle = null
    // The deck is assigned inside the launched coroutine, so this function returns before any
    // loading is done.
    scope.launch {
        // Without a lesson number the deck is at most 60 due cards from Vault.
        deck = if (lessonNo == null) {
            // Due cards from the local vault, at most 60.
            Vault.due(limit = 60)
        } else {
            // Any failure inside this block, such as the workspace fetch, gives an empty deck and
            // the "Hết thẻ đến hạn" state.
            runCatching {
                // Fetches the lesson's vocab, kanji and grammar for the current course.
                val w = NoryokudoApi.lessonWorkspace(vm.courseId, lessonNo)
                // Each item is upserted in its own runCatching, so one failing item does not stop
                // the rest or cancel the lesson load.
                w.vocab.forEach {
                    runCatching {
                        // Vocab is stored under its id, with expression, reading, Hán-Việt and
                        // meaning.
                        Vault.upsert("vocab", it.id, it.expr, it.reading, it.hv, it.meaning, vm.level)
                    }
                }
                // Kanji use the character both as the key and as the displayed term, with no
                // reading.
                w.kanji.forEach {
                    // Kanji are stored with the character as key and term, and no reading.
                    runCatching {
                        // The character is passed twice, once as key and once as term, and the
                        // reading is null.
                        Vault.upsert("kanji", it.ch, it.ch, null, it.hv, it.meaning, vm.level)
                    }
                }
                // Grammar has no Hán-Việt. The pattern serves as the displayed term.
                w.grammar.forEach {
                    // Each grammar item is stored in its own runCatching.
                    runCatching {
                        // Grammar is stored under its id, with pattern, reading and meaning.
                        Vault.upsert("grammar", it.id, it.pattern, it.reading, null, it.meaning, vm.level)
                    }
                }
                // Keys use the same "type:key" form as the example cache and the sync queue, for
                // example "kanji:" followed by the character.
                val keys = w.vocab.map { "vocab:" + it.id } +
                    w.kanji.map { "kanji:" + it.ch } +
                    w.grammar.map { "grammar:" + it.id }
                // Records which vault keys belong to this lesson and course.
                LessonItems.record(vm.courseId, lessonNo, keys)
                // Prefills examples from the workspace, so ensureExample finds a cached entry for
                // these cards and skips its search. Vocab without a Japanese example is left for
                // ensureExample to try.
                w.vocab.forEach {
                    // Only vocab with a non-empty Japanese example is cached here.
                    if (it.exJa.isNotEmpty()) exampleCache["vocab:" + it.id] = it.exJa to it.exVi
                }
                // Kanji get their first related word as the example, formatted as
                // "expression（reading）", the same way ensureExample formats its kanji branch.
                w.kanji.forEach {
                    it.relatedWords?.firstOrNull()?.let { ex ->
                        exampleCache["kanji:" + it.ch] = (ex.expression + "（" + ex.reading + "）") to ex.meaning
                    }
                }
                // Set only after a successful fetch, so a failed load keeps the title null.
                lessonTitle = "Bài " + lessonNo
                // Current time in seconds, matching the unit of dueUnix.
                val now = System.currentTimeMillis() / 1000.0
                // The deck holds every item of the lesson, each due now, rather than only the due
                // ones from the vault. Order: vocab, then kanji, then grammar.
                w.vocab.map { VaultItemState("vocab", it.id, it.expr, it.reading, it.hv, it.meaning, vm.level, dueUnix = now) } +
                    w.kanji.map { VaultItemState("kanji", it.ch, it.ch, null, it.hv, it.meaning, vm.level, dueUnix = now) } +
                    w.grammar.map { VaultItemState("grammar", it.id, it.pattern, it.reading, null, it.meaning, vm.level, dueUnix = now) }
            }.getOrDefault(emptyList())
        }
        // Deals quiz options for the first card of the new deck when quiz mode is on at the time
        // loading finishes.
        if (quizMode) dealQuiz(deckState, idxState, quizOptions, quizPicked, quizShownAt)
    }
}

/** Fetch 1 ví dụ thật (vocab: exJa/exVi; kanji: relatedWords[0]) — cache theo itemType:itemKey. */
private suspend fun ensureExample(cache: SnapshotStateMap<String, Pair<String, String>>, card: VaultItemState) {
    // Same "type:key" form that loadDeck uses to prefill the cache.
    val cacheKey = "${card.itemType}:${card.itemKey}"
    // A cached example is never fetched again, including examples prefilled from a lesson.
    if (cache[cacheKey] != null) return
    // Any search failure gives null, and nothing is cached. The lookup is tried again the next
    // time the effect runs for this card.
    val ex = runCatching {
        // Only kanji and vocab have an example source. Grammar and other types give null.
        when (card.itemType) {
            "kanji" -> NoryokudoApi.searchKanji(card.termDisplay, limit = 5)
                .firstOrNull { it.ch == card.termDisplay }?.relatedWords?.firstOrNull()
                ?.let { (it.expression + "（" + it.reading + "）") to it.meaning }
            "vocab" -> NoryokudoApi.searchVocab(card.termDisplay, limit = 5, withExamples = true)
                .firstOrNull { it.expression == card.termDisplay || it.reading == card.termDisplay }
                ?.takeIf { it.exJa.isNotEmpty() }?.let { it.exJa to it.exVi }
            else -> null
        }
    }.getOrNull()
    // Only a found example is stored. A null result leaves the key absent so the search can be
    // retried.
    if (ex != null) cache[cacheKey] = ex
}

/**
 * Chấm điểm: apply algorithm local + ghi vào queue sync trong nền,
 * card sau hiện ngay không chờ kết quả.
 */
private fun rate(
    scope: CoroutineScope, vm: AppViewModel,
    deck: MutableState<List<VaultItemState>?>, idx: MutableIntState, flipped: MutableState<Boolean>,
    quizMode: MutableState<Boolean>, quizOptions: MutableState<List<String>>,
    quizPicked: MutableState<Int?>, quizShownAt: MutableState<Long>,
    card: VaultItemState, rating: Int,
) {
    // The rating runs in the background while the lines below move to the next card at once. A
    // Vault.review failure is swallowed, and the sync, streak and due-count steps still run.
    scope.launch {
        // runCatching keeps a failed local review from stopping the steps after it.
        runCatching { Vault.review(card.itemType, card.itemKey, card.termDisplay, card.level, rating) }
        // Queued under the "type:key" id with the rating name, for example rating 3 queues "good".
        SyncStore.enqueue("${card.itemType}:${card.itemKey}", ratingName(rating))
        // Counts this review toward the streak.
        StreakStore.recordReview()
        // Refreshes the due count after the review is applied.
        vm.refreshDue()
    }
    // "again" → đưa card về cuối deck để ôn lại trong phiên.
    if (rating == 1) deck.value = deck.value?.plus(card)
    // The index advances even past the end, which leads to the finished state. Example: a 3-card
    // deck, card 0 rated 1 → the deck grows to 4 with the card copied at the end, and the index
    // moves to 1.
    idx.intValue = idx.intValue + 1
    // Each new card starts face down.
    flipped.value = false
    // In quiz mode the next question is dealt at once, which also clears the previous pick.
    if (quizMode.value) dealQuiz(deck, idx, quizOptions, quizPicked, quizShownAt)
}

/**
 * Everything runs inside one coroutine: the two deletes first, then the deck and UI update.
 */
private fun deleteCard(
    scope: CoroutineScope, vm: AppViewModel,
    deck: MutableState<List<VaultItemState>?>, flipped: MutableState<Boolean>,
    card: VaultItemState,
) {
    // The same "type:key" id used for sync, sent to the cloud delete.
    val itemId = "${card.itemType}:${card.itemKey}"
    // Xoá cloud rồi local (bỏ qua lỗi), sau đó bỏ card khỏi deck.
    scope.launch {
        // Errors in both deletes are ignored, so the card leaves the deck even if one or both
        // fail.
        runCatching { NoryokudoApi.deleteCard(SessionStore.userId, itemId) }
        // Local vault delete, with errors ignored.
        runCatching { Vault.delete(card.itemType, card.itemKey) }
        // Removes every copy of the card, including any re-queued after "again". The index is left
        // alone, so the next card moves into the current slot. When the deleted card was last, the
        // index now equals the size and the finished state shows.
        deck.value = deck.value?.filterNot { it.itemType == card.itemType && it.itemKey == card.itemKey }
        // Whichever card now sits at the index starts face down.
        flipped.value = false
        // Refreshes the due count after the delete.
        vm.refreshDue()
    }
}

// Quiz answer handling, the card's dropdown menu items, and the progress calculation.

private fun pickQuiz(
    scope: CoroutineScope,
    quizPicked: MutableState<Int?>,
    deck: MutableState<List<VaultItemState>?>,
    idx: MutableIntState,
    quizOptions: MutableState<List<String>>,
    quizShownAt: MutableState<Long>,
    vm: AppViewModel,
    flipped: MutableState<Boolean>,
    quizMode: MutableState<Boolean>,
    choice: Int,
) {
    // A second answer for the same question is ignored until dealQuiz clears the pick.
    if (quizPicked.value != null) return
    // With no deck loaded there is nothing to answer.
    val d = deck.value ?: return
    // With no current card the click does nothing and the pick stays unset.
    val cur = d.getOrNull(idx.value) ?: return
    // Set at once, before the delay, so the colours show straight away and the options lock.
    quizPicked.value = choice
    // The answer is judged by comparing the option text with meaningVi.
    val correct = quizOptions.value.getOrNull(choice) == cur.meaningVi
    // Time from dealing the options to this click, in milliseconds.
    val ms = System.currentTimeMillis() - quizShownAt.value
    // Converted to seconds for the thresholds below.
    val secs = ms / 1000.0
    // Faster correct answers earn a higher rating; wrong answers always rate 1
    val rating = if (!correct) 1 else when {
        // Correct in under 3.5 s rates 4. For example, 2.1 s gives 4, 6 s gives 3, and 12 s gives
        // 2.
        secs < 3.5 -> 4
        // Correct from 3.5 s up to but not including 9 s rates 3. Anything slower rates 2.
        secs < 9.0 -> 3
        else -> 2
    }
    // brief feedback before advancing
    scope.launch {
        // 850 ms of feedback before rate moves to the next card. The pick stays locked through the
        // whole delay.
        delay(850)
        // cur was captured before the delay, so the rating goes to the card that was answered.
        rate(scope, vm, deck, idx, flipped, quizMode, quizOptions, quizPicked, quizShownAt, cur, rating)
    }
}

/**
 * Menu content for the current card. Each item closes the menu before acting.
 */
@Composable
private fun ColumnScope.reviewCardMenu(
    cur: VaultItemState,
    scope: CoroutineScope,
    vm: AppViewModel,
    cardMenu: MutableState<Boolean>,
    reportTarget: MutableState<VaultItemState?>,
    deck: MutableState<List<VaultItemState>?>,
    flipped: MutableState<Boolean>,
) {
    // Opens the report dialog for this card.
    DropdownMenuItem(
        text = { Text("Báo câu sai") },
        onClick = { reviewCardReport(cur, cardMenu, reportTarget) },
    )
    // Deletes the card from the cloud and the vault and removes it from the deck.
    DropdownMenuItem(
        text = { Text("Xoá") },
        onClick = { reviewCardDelete(cur, cardMenu, scope, vm, deck, flipped) },
    )
}

/**
 * The menu closes before the dialog opens, so the two never show together.
 */
private fun reviewCardReport(
    cur: VaultItemState,
    cardMenu: MutableState<Boolean>,
    reportTarget: MutableState<VaultItemState?>,
) {
    // Closes the dropdown.
    cardMenu.value = false
    // Setting a target is what opens the report dialog.
    reportTarget.value = cur
}

/**
 * Closes the dropdown before the delete starts.
 */
private fun reviewCardDelete(
    cur: VaultItemState,
    cardMenu: MutableState<Boolean>,
    scope: CoroutineScope,
    vm: AppViewModel,
    deck: MutableState<List<VaultItemState>?>,
    flipped: MutableState<Boolean>,
) {
    // Closes the dropdown.
    cardMenu.value = false
    // deleteCard runs in the background and removes the card from the deck when it finishes.
    deleteCard(scope, vm, deck, flipped, cur)
}

/**
 * Share of the deck already passed, capped at 1. For example, index 3 of 4 gives 0.75, and an
 * index past the end gives 1.0. The caller draws the bar only for a non-empty deck, so the
 * division never divides by zero.
 */
private fun reviewProgress(d: List<VaultItemState>, idx: MutableIntState): Float =
    min(idx.value, d.size).toFloat() / d.size

// Content of one review card: level/type chip, term, reading, speak button, then either
// the quiz prompt, the revealed answer (Han-Viet, meaning, example) or a tap hint.
@Composable
private fun ColumnScope.ReviewCardContent(
    card: VaultItemState,
    exampleCache: SnapshotStateMap<String, Pair<String, String>>,
    quizMode: MutableState<Boolean>,
    flipped: MutableState<Boolean>
) {
    // Centres the card content both ways inside the fixed-height card.
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Chip text is the level, if any, then the type label, joined by " · ". An empty level
        // leaves only the type, for example just "Hán tự". An unknown type is shown in upper case.
        Surface(shape = RoundedCornerShape(NKRadius.control), color = Vermillion.copy(alpha = .1f)) {
            Text(
                listOfNotNull(
                    card.level.ifEmpty { null },
                    when(card.itemType) {
                        "kanji" -> "Hán tự"
                        "vocab" -> "Từ vựng"
                        "grammar" -> "Ngữ pháp"
                        else -> card.itemType.uppercase()
                    }
                ).joinToString(" · "),
                Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                color = Vermillion,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        // Gap between the chip and the term.
        Spacer(Modifier.height(14.dp))
        // Kanji are drawn larger and in a serif face, 56 sp against 36 sp for other types.
        val isKanji = card.itemType == "kanji"
        // The term as stored on the card.
        Text(
            card.termDisplay,
            fontSize = if (isKanji) 56.sp else 36.sp,
            fontWeight = if (isKanji) FontWeight.Medium else FontWeight.Bold,
            fontFamily = if (isKanji) FontFamily.Serif else FontFamily.Default
        )
        
        // The reading line is drawn only when the card has a reading. Kanji stored from a lesson
        // have none.
        card.reading?.let { reading ->
            Text(reading, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp, fontFamily = FontFamily.Serif)
        }
        
        // Gap above the speak button.
        Spacer(Modifier.height(6.dp))
        // Speaks the reading when there is one, and otherwise the term itself.
        TextButton(onClick = {
            JaTts.speak(card.reading ?: card.termDisplay)
        }) { Icon(Icons.Default.VolumeUp, null, tint = Vermillion, modifier = Modifier.size(20.dp)) }

        // Quiz mode always shows the prompt, even if flipped was left true from card mode, so the
        // answer stays hidden.
        if (quizMode.value) {
            Text("Chọn nghĩa đúng", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        } else if (flipped.value) {
            // Gap above the revealed answer.
            Spacer(Modifier.height(12.dp))
            
            // Hán-Việt is drawn only when present, and can be kept hidden behind the hint
            // preference.
            card.hanViet?.let { hv ->
                HintReveal(Prefs.hintHideHanViet.value, card.itemKey, "Hán-Việt đang ẩn") {
                    // Hán-Việt in gold.
                    Text(hv, color = Gold, fontSize = 15.sp)
                }
            }
            // The Vietnamese meaning, also behind its own hint preference.
            card.meaningVi?.let { mv ->
                HintReveal(Prefs.hintHideMeaning.value, card.itemKey, "Nghĩa đang ẩn") {
                    // The meaning in the largest answer size.
                    Text(mv, fontSize = 17.sp)
                }
            }
            
            // Only show an example that is non-empty and differs from the term itself.
            val ex = exampleCache["${card.itemType}:${card.itemKey}"]
            // Reads the same "type:key" entry that loadDeck and ensureExample write. Because the
            // map is snapshot state, the example appears as soon as a lookup fills it.
            ex?.takeIf { it.first.isNotEmpty() && it.first != card.termDisplay }?.let { (exampleJa, exampleVi) ->
                Spacer(Modifier.height(10.dp))
                // Tapping anywhere on the example block speaks the Japanese sentence.
                Column(
                    Modifier.fillMaxWidth().clickable { JaTts.speak(exampleJa) }.padding(horizontal = 4.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The Japanese example is cut to two lines.
                    Text(exampleJa, fontSize = 14.sp, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 2)
                    // The translation row is skipped when there is no Vietnamese text.
                    if (exampleVi.isNotEmpty()) {
                        // The translation can be hidden by its own hint preference.
                        HintReveal(Prefs.hintHideExample.value, card.itemKey, "Bản dịch ví dụ đang ẩn") {
                            // The translation is cut to one line.
                            Text(exampleVi, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 1)
                        }
                    }
                }
            }
        } else {
            // Gap above the hint for an unflipped card.
            Spacer(Modifier.height(16.dp))
            // Shown on an unflipped card outside quiz mode.
            Text("Chạm thẻ hoặc bấm nút dưới để xem nghĩa", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
    }
}

/**
 * Handles a lesson row tap in the picker dialog.
 */
private fun onLessonPicked(
    lesson: CourseLessonDTO,
    lessonPicker: MutableState<Boolean>, scope: CoroutineScope, deckState: MutableState<List<VaultItemState>?>, idx: MutableIntState,
    flippedState: MutableState<Boolean>, lessonTitleState: MutableState<String?>,
    vm: AppViewModel,
    exampleCache: SnapshotStateMap<String, Pair<String, String>>,
    quizModeState: MutableState<Boolean>, quizOptionsState: MutableState<List<String>>,
    quizPickedState: MutableState<Int?>, quizShownAtState: MutableState<Long>,
) {
    // Closes the picker before loading, so the spinner shows on the screen behind it.
    setLessonPickerVisible(lessonPicker, false)
    // Passing the lesson number makes loadDeck fetch that lesson's workspace instead of the due
    // cards.
    loadDeck(
        scope, deckState, idx, flippedState, lessonTitleState, vm, exampleCache,
        quizModeState, quizOptionsState, quizPickedState, quizShownAtState,
        lesson.lessonNo,
    )
}

/**
 * Shows or hides the lesson picker dialog.
 */
private fun setLessonPickerVisible(lessonPicker: MutableState<Boolean>, visible: Boolean) {
    // Writes straight into the flag that gates the picker dialog.
    lessonPicker.value = visible
}

/*
 * Scrollable report body: the term header, the selectable issue rows, the note
 * field and the status messages.
 */
@Composable
private fun reportContent(
    issues: List<Pair<String, String>>,
    c: VaultItemState,
    sentState: MutableState<Boolean>,
    issueState: MutableState<String>,
    noteState: MutableState<String>,
    errorState: MutableState<String?>,
) {
    // Delegates over the dialog's holders: assigning note or issue here writes back into the
    // states submitReport reads.
    val isSent by sentState
    // The selected issue code, written by the radio rows.
    var issue by issueState
    // Note text, written on each keystroke.
    var note by noteState
    // Error text from the last failed send, read-only here.
    val error by errorState

    // The form scrolls on its own, so a long note does not push the status lines out of view.
    val scroll = rememberScrollState()
    // Everything in the report form sits in this one scrolling column.
    Column(Modifier.verticalScroll(scroll)) {
        // Term header: the term, its reading if any, and the level pushed to the right edge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The term in a large serif face.
            Text(c.termDisplay, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
            // The reading is left out when it is null or empty.
            c.reading?.takeIf { it.isNotEmpty() }?.let {
                // Gap between the term and its reading.
                Spacer(Modifier.width(8.dp))
                // The reading in small muted text.
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            // Pushes the level to the right edge.
            Spacer(Modifier.weight(1f))
            // The level in small bold red text.
            Text(c.level, color = Vermillion, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }

        // Gap between the header and the issue rows.
        Spacer(Modifier.height(10.dp))
        // Each pair gives a stored code and a visible label, and a row is selected when its code
        // equals the current issue.
        issues.forEach { (code, label) ->
            Row(
                Modifier.fillMaxWidth()
                    .clickable(enabled = !isSent) { selectIssue(issueState, code) }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The row click is disabled after sending, but the radio itself has no enabled
                // flag set, so its handler checks the sent flag.
                RadioButton(selected = issue == code, onClick = { selectIssueIfNotSent(sentState, issueState, code) })
                // The visible label for this issue.
                Text(label, fontSize = 13.sp)
            }
        }

        // Editing is disabled once the report has been sent.
        OutlinedTextField(
            value = note,
            onValueChange = { note = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Ghi chú cho tác giả (nghĩa đúng, ví dụ…)") },
            minLines = 2,
            enabled = !isSent,
        )

        // The thank-you line is shown only after a successful send.
        if (isSent) {
            // Thank-you line in green.
            Text(
                "Đã gửi báo cáo — cảm ơn bạn đóng góp!",
                modifier = Modifier.padding(top = 8.dp),
                color = Sage, fontWeight = FontWeight.SemiBold, fontSize = 13.sp,
            )
        }
        // The error line is shown whenever a send has failed.
        error?.let {
            // Error text in the theme's error colour.
            Text(it, modifier = Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
    }
}

// Chip click: picks the given issue code.
private fun selectIssue(issue: MutableState<String>, code: String) {
    // Used by the row click, which is already disabled after sending.
    issue.value = code
}

// Chip click: picks the given issue code while the report has not been sent yet.
private fun selectIssueIfNotSent(sent: MutableState<Boolean>, issue: MutableState<String>, code: String) {
    // Used by the radio button, which stays clickable after sending.
    if (!sent.value) issue.value = code
}

/**
 * Name queued for sync with each rating. Any value other than 1, 2 or 3, including 0 or 5, maps to
 * "easy".
 */
private fun ratingName(r: Int): String = when (r) {
    // 1 → "again", 2 → "hard", 3 → "good", anything else → "easy".
    1 -> "again"; 2 -> "hard"; 3 -> "good"; else -> "easy"
}

// Click handler for the quiz option at index i.
private fun onQuizOptionClick(
    i: Int,
    scope: CoroutineScope,
    quizPicked: MutableState<Int?>,
    deck: MutableState<List<VaultItemState>?>,
    idx: MutableIntState,
    quizOptions: MutableState<List<String>>,
    quizShownAt: MutableState<Long>,
    vm: AppViewModel,
    flipped: MutableState<Boolean>,
    quizMode: MutableState<Boolean>
) {
    // Only the argument order differs: the option index goes last in pickQuiz.
    pickQuiz(scope, quizPicked, deck, idx, quizOptions, quizShownAt, vm, flipped, quizMode, i)
}

// Click handler for a rating button on the current card.
private fun onRatingClick(
    card: VaultItemState,
    r: RatingButton,
    scope: CoroutineScope,
    vm: AppViewModel,
    deck: MutableState<List<VaultItemState>?>,
    idx: MutableIntState,
    flipped: MutableState<Boolean>,
    quizMode: MutableState<Boolean>,
    quizOptions: MutableState<List<String>>,
    quizPicked: MutableState<Int?>,
    quizShownAt: MutableState<Long>
) {
    // Passes the button's numeric rating, not its label or its preview index, on to rate.
    rate(scope, vm, deck, idx, flipped, quizMode, quizOptions, quizPicked, quizShownAt, card, r.rating)
}

/**
 * Scrolling list of course lessons for the picker, or a hint when there are none.
 */
@Composable
fun reviewScreenLessons(
    lessons: List<CourseLessonDTO>,
    scope: CoroutineScope,
    vm: AppViewModel,
    lessonPicker: MutableState<Boolean>,
    deck: MutableState<List<VaultItemState>?>,
    idx: MutableIntState,
    flipped: MutableState<Boolean>,
    lessonTitle: MutableState<String?>,
    exampleCache: SnapshotStateMap<String, Pair<String, String>>,
    quizMode: MutableState<Boolean>,
    quizOptions: MutableState<List<String>>,
    quizPicked: MutableState<Int?>,
    quizShownAt: MutableState<Long>
) {
    // An empty list gets a pointer to the roadmap tab instead of rows.
    if (lessons.isEmpty()) {
        // Hint shown when no lessons are loaded yet.
        Text("Chưa có danh sách bài — mở tab Lộ trình trước.", fontSize = 14.sp)
    } else {
        // This column scrolls by itself. The dialog's outer column only caps the height.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // One row per lesson, in list order.
            lessons.forEach { l ->
                val onClick = remember(scope, vm, l) {
                    {
                        // The dialog closes and the deck reloads with this lesson's number.
                        onLessonPicked(
                            l, lessonPicker, scope, deck, idx, flipped, lessonTitle, vm, exampleCache,
                            quizMode, quizOptions, quizPicked, quizShownAt
                        )
                    }
                }
                // The whole row is the tap target.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onClick)
                        .padding(vertical = 10.dp),
                ) {
                    // The lesson number, in a fixed 32 dp column so the titles line up.
                    Text(
                        l.lessonNo.toString(),
                        modifier = Modifier.width(32.dp),
                        color = if (l.isReviewBlock) Vermillion else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.Bold,
                    )
                    // Title and item counts stacked on the right.
                    Column {
                        // A review-block lesson is titled "Ôn tập khối" rather than by its number,
                        // and its number is drawn in red.
                        Text(if (l.isReviewBlock) "Ôn tập khối" else "Bài ${l.lessonNo}", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        // Counts come from the lesson entry itself, for example "12 từ · 5 kanji ·
                        // 2 ngữ pháp".
                        Text("${l.vocabCount} từ · ${l.kanjiCount} kanji · ${l.grammarCount} ngữ pháp", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
