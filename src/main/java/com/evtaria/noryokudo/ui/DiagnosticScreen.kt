/*
 * Runs a one-pass multiple-choice quiz over root-bottleneck items fetched from NoryokudoApi, then
 * shows a score and every missed item. All state lives in remembered Compose state inside
 * DiagnosticScreen. load fills the item list or raises a failure flag. idx walks the list,
 * selected locks the options after one tap, and wrong collects each missed item. Once idx passes
 * the last item, DiagResult derives the score from the full list and the missed list, while
 * DiagState covers the failure and empty-corpus messages; the vm parameter is never read.
 */
package com.evtaria.noryokudo.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.RootBottleneckDTO
import com.evtaria.noryokudo.ui.theme.NKRadius
import com.evtaria.noryokudo.ui.theme.Gold
import com.evtaria.noryokudo.ui.theme.Sage
import com.evtaria.noryokudo.ui.theme.Vermillion

/**
 * Kanji root diagnostic: a short multiple-choice quiz; wrong answers are
 * collected as "root bottlenecks" and listed with their prescriptions at the end.
 */
@Composable
fun DiagnosticScreen(
    @Suppress("UNUSED_PARAMETER") vm: AppViewModel,
) {
    // Checked before the list in the branch below, so a failed load shows the error rather than an
    // endless spinner.
    val loadFailed = remember { mutableStateOf(false) }
    // Null means not yet loaded and shows the spinner, while an empty list means the server
    // answered with no items.
    val items = remember { mutableStateOf<List<RootBottleneckDTO>?>(null) }
    val idx = remember { mutableIntStateOf(0) }
    // Null while the current question is unanswered; once it holds an option index, every option
    // card stops taking clicks until the Next button clears it.
    val selected = remember { mutableStateOf<Int?>(null) }
    // Grows by at most one entry per question because clicks lock after the first pick, so its
    // order follows the answer order.
    val wrong = remember { mutableStateOf<List<RootBottleneckDTO>>(emptyList()) }

    // Keyed on Unit, so the fetch runs once when the screen enters composition and not on later
    // recompositions.
    LaunchedEffect(Unit) { load(loadFailed, items) }

    val list = items.value
    // Requiring a non-empty list keeps an empty corpus out of the result view, which would
    // otherwise show 0/0; with 5 items, pressing Next on the fifth sets idx to 5 and 5 >= 5 flips
    // this to true.
    val finished = list != null && list.isNotEmpty() && idx.intValue >= list.size

    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Spacer(Modifier.height(16.dp))
        Text("Chẩn đoán gốc rễ", fontWeight = FontWeight.Bold, fontSize = 19.sp)
        Spacer(Modifier.height(12.dp))

        // Branch order matters: failure, loading, empty, finished, then the live question, so each
        // later branch can assume the earlier cases are ruled out.
        when {
            loadFailed.value -> DiagState(
                "Không tải được câu chẩn đoán — kiểm tra server.",
                NkIcons.warning,
            )
            list == null -> Column(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 60.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) { CircularProgressIndicator(color = Vermillion) }
            list.isEmpty() -> DiagState("Bộ chẩn đoán gốc rễ chưa được nạp vào corpus.")
            finished -> DiagResult(list, wrong.value)
            else -> {
                // In range here because the finished branch already caught idx >= list.size.
                val q = list[idx.intValue]
                Row(Modifier.fillMaxWidth()) {
                    Text(
                        "Câu ${idx.intValue + 1}/${list.size}",
                        color = Vermillion,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.weight(1f))
                    Text(
                        q.category,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                }
                Spacer(Modifier.height(10.dp))
                Text(q.question, fontSize = 20.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(14.dp))
                q.options.forEachIndexed { oi, opt ->
                    val isPicked = selected.value == oi
                    // Correctness is decided by option text matching q.answer, not by position, so
                    // any option whose text equals the answer counts as correct.
                    val isAnswer = opt == q.answer
                    Card(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .clickable(enabled = selected.value == null) {
                                selected.value = oi
                                // Builds a new list instead of mutating the old one, so the state
                                // write is seen and triggers recomposition.
                                if (!isAnswer) wrong.value = wrong.value + q
                            },
                        shape = RoundedCornerShape(NKRadius.card),
                        colors = CardDefaults.cardColors(
                            containerColor = when {
                                // Before a pick every card is neutral; after it, the picked card
                                // shows green or red and the correct card is tinted lightly,
                                // revealing the right answer even after a wrong pick.
                                selected.value == null -> MaterialTheme.colorScheme.surface
                                isPicked && isAnswer -> Sage.copy(alpha = 0.25f)
                                isPicked && !isAnswer -> Vermillion.copy(alpha = 0.15f)
                                isAnswer -> Sage.copy(alpha = 0.15f)
                                else -> MaterialTheme.colorScheme.surface
                            },
                        ),
                    ) { Text(opt, Modifier.padding(14.dp), fontSize = 15.sp) }
                }
                // The explanation and Next button appear only after an answer is chosen, so the
                // user cannot skip a question unanswered.
                if (selected.value != null) {
                    Spacer(Modifier.height(12.dp))
                    if (q.explanation.isNotEmpty()) {
                        Text(
                            q.explanation,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp,
                        )
                        Spacer(Modifier.height(8.dp))
                    }
                    Button(
                        onClick = { idx.intValue += 1; selected.value = null },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = Vermillion),
                    ) {
                        // With 5 items on question 5, idx is 4 and 4 + 1 < 5 is false, so the
                        // label switches to the result wording.
                        Text(
                            if (idx.intValue + 1 < list.size) "Câu tiếp →"
                            else "Xem kết quả →",
                        )
                    }
                }
            }
        }
    }
}

/**
 * Sets exactly one outcome: items on success, or the failure flag with items left null.
 */
private suspend fun load(
    failed: MutableState<Boolean>,
    items: MutableState<List<RootBottleneckDTO>?>,
) {
    // Both values are reset first so a call always starts from the spinner state with no stale
    // error showing.
    failed.value = false
    items.value = null
    // Any exception thrown by the API call lands in onFailure, so the screen never receives a
    // partial list.
    runCatching { NoryokudoApi.rootBottlenecks() }
        .onSuccess { items.value = it }
        .onFailure { failed.value = true }
}

/**
 * Centered icon-plus-message block used for the error and empty states; the diagnostic icon is the
 * default when no icon is passed.
 */
@Composable
private fun DiagState(msg: String, icon: ImageVector = NkIcons.diagnostic) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 60.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            icon,
            null,
            Modifier.size(40.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            msg,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
        )
    }
}

/**
 * Summary card plus one card per missed item; with 8 items and 3 wrong the score reads 5/8 in the
 * red colour with a three-root repair heading.
 */
@Composable
private fun DiagResult(items: List<RootBottleneckDTO>, wrong: List<RootBottleneckDTO>) {
    // Valid because wrong holds at most one entry per item, so the score never drops below zero.
    val score = items.size - wrong.size
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(NKRadius.card)) {
        Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "$score/${items.size}",
                fontWeight = FontWeight.Bold,
                fontSize = 36.sp,
                color = if (wrong.isEmpty()) Sage else Vermillion,
            )
            Spacer(Modifier.padding(8.dp))
            Column {
                Text(
                    if (wrong.isEmpty()) "Gốc rễ vững" else "Cần vá ${wrong.size} gốc",
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    if (wrong.isEmpty()) {
                        "Không phát hiện lỗ hổng gốc rễ."
                    } else {
                        "Ôn theo đơn bên dưới trước khi học thêm từ mới."
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
        }
    }
    // Missed items are listed in the order they were answered.
    wrong.forEach { r ->
        Spacer(Modifier.height(10.dp))
        Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(NKRadius.card)) {
            Column(Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.Top) {
                    // Weighted so the root text takes the remaining width and pushes the impact
                    // badge to the right edge.
                    Text(
                        r.testedRoot,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 18.sp,
                        color = Vermillion,
                        modifier = Modifier.weight(1f),
                    )
                    // The impact badge is hidden when the count is zero or negative.
                    if (r.impactLexiconSize > 0) {
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "ảnh hưởng ${r.impactLexiconSize} từ",
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium,
                            color = Gold,
                            maxLines = 1,
                        )
                    }
                }
                // Empty explanation strings skip both the text and its spacer, so no blank gap is
                // left.
                if (r.explanation.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        r.explanation,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                }
                // The lightbulb line is shown only when a prescription string is present.
                if (r.prescription.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.Top) {
                        Icon(
                            NkIcons.lightbulb,
                            null,
                            Modifier.size(14.dp),
                            tint = Sage,
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            r.prescription,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            color = Sage,
                        )
                    }
                }
            }
        }
    }
}
