/*
 * Builds the Compose screen for Japanese pronunciation practice. The user picks a phrase from
 * PracticeBank by category, or types free text, hears it through JaTts, then records with JaSpeech
 * and is scored by SpeechScorer. Each recomposition derives targetKana and targetKanji from
 * category, selected and customText. JaSpeech state flows drive the mic button, level bar and
 * status text. When recording stops, an effect turns the transcript into result, which shows a
 * grade card, score bars, per-mora chips and correction tips. Any chip tap or text edit clears
 * result, and the JaSpeech instance is released when the screen leaves composition.
 */
package com.evtaria.noryokudo.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.JaSpeech
import com.evtaria.noryokudo.core.JaTts
import com.evtaria.noryokudo.core.PracticeBank
import com.evtaria.noryokudo.core.PracticeItem
import com.evtaria.noryokudo.core.SpeechScorer
import com.evtaria.noryokudo.ui.theme.NKRadius
import com.evtaria.noryokudo.ui.theme.Gold
import com.evtaria.noryokudo.ui.theme.Sage
import com.evtaria.noryokudo.ui.theme.Vermillion

/**
 * Holds all screen state locally in remembered variables; the AppViewModel parameter is not read
 * anywhere in this body.
 */
@Composable
fun PronunciationScreen(vm: AppViewModel) {
    val context = LocalContext.current
    // Two category strings are special: "Tất cả" shows every PracticeBank item, and "Tự nhập"
    // switches to the free-text field; any other value filters items by their category.
    var category by remember { mutableStateOf("Tất cả") }
    // Indexing items[0] requires PracticeBank.items to be non-empty. selected keeps its last value
    // in custom mode but is not used for the target there.
    var selected by remember { mutableStateOf(PracticeBank.items[0]) }
    var customText by remember { mutableStateOf("") }
    // Null hides the whole result section. It is set only by the scoring effect and reset to null
    // on every chip tap or text edit.
    var result by remember { mutableStateOf<SpeechScorer.EvalResult?>(null) }

    // Remembered so one JaSpeech lives for the whole time the screen is composed; the
    // DisposableEffect below releases that same instance.
    val speech = remember { JaSpeech(context) }
    // Each collected flow recomposes the screen on change. peakLevel, by contrast, is read
    // directly once at scoring time rather than collected.
    val recording by speech.recording.collectAsState()
    val transcript by speech.transcript.collectAsState()
    val micLevel by speech.level.collectAsState()
    val speechError by speech.error.collectAsState()

    // Custom mode trims the typed text, so "  こんにちは " is scored as "こんにちは". In custom mode kanji
    // and kana are the same string, which hides the separate kana line on the card.
    val isCustom = category == "Tự nhập"
    val filtered = if (category == "Tất cả") PracticeBank.items else PracticeBank.items.filter { it.category == category }
    val targetKana = if (isCustom) customText.trim() else selected.kana
    val targetKanji = if (isCustom) targetKana else selected.kanji

    // Mic runtime permission + start — recording only begins once granted.
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) speech.start()
    }

    // Keyed on Unit, so it runs once on entry and disposes only when the screen leaves
    // composition, calling speech.release() through PronunciationSpeechDisposable.
    DisposableEffect(Unit) { PronunciationSpeechDisposable(speech) }

    // Once recording stops with a transcript, score what the mic heard against the target kana.
    LaunchedEffect(recording, transcript) {
        // Also runs on every transcript change while recording, but the guard skips it until
        // recording is false. targetKana is not a key, so changing the phrase afterwards clears
        // result without rescoring the old transcript.
        if (!recording && transcript.isNotEmpty() && targetKana.isNotEmpty()) {
            // The peak mic level from the finished take is passed along with the target and what
            // was heard.
            result = SpeechScorer.evaluate(targetKana, transcript, speech.peakLevel)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(16.dp))
        Text("Phát âm", fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))

        // Category chips
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Chips are built by index over PracticeBank.categories, so the order there is the
                // order on screen.
                items(PracticeBank.categories.size) { i ->
                    val c = PracticeBank.categories[i]
                    FilterChip(
                        selected = category == c,
                        onClick = {
                            category = c; result = null
                            if (c != "Tự nhập") {
                                // Switching category also moves selected to that category's first
                                // item, so the card never shows a phrase outside the chosen
                                // filter. first throws if a listed category has no items.
                                selected = if (c == "Tất cả") PracticeBank.items[0]
                                else PracticeBank.items.first { it.category == c }
                            }
                        },
                        label = { Text(c, fontSize = 12.sp) }
                    )
                }
            }
        }
        Spacer(Modifier.height(10.dp))

        // The text field replaces the phrase picker. Each keystroke clears result, since an old
        // score would no longer match the new target.
        if (isCustom) {
            OutlinedTextField(
                value = customText, onValueChange = { customText = it; result = null },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Nhập câu tiếng Nhật…") },
                singleLine = true
            )
        } else {
            // Phrase picker within the category
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Lists only the items of the current filter. The chip for selected is highlighted
                // by equality with each item.
                items(filtered.size) { i ->
                    val item = filtered[i]
                    FilterChip(
                        selected = selected == item,
                        onClick = { selected = item; result = null },
                        label = { Text(item.kanji, fontSize = 13.sp) }
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
        }

        // Phrase card: kanji/kana + romaji + pitch + tip + listen
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(NKRadius.card),
        ) {
            Column(modifier = Modifier.padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(targetKanji, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                // Kana appears as a second line only when it differs from the kanji form and is
                // not blank; in custom mode the two are equal, so the line never shows.
                if (targetKanji != targetKana && targetKana.isNotEmpty()) {
                    Text(targetKana, fontSize = 18.sp, color = Vermillion)
                }
                // Romaji, meaning, pitch and tip come from selected, so they are hidden in custom
                // mode where selected does not describe the typed text.
                if (!isCustom) {
                    Spacer(Modifier.height(4.dp))
                    Text("${selected.romaji} · ${selected.meaning}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(selected.pitch, fontSize = 11.sp, color = Gold, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.Top) {
                        Icon(NkIcons.lightbulb, null, modifier = Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                        Spacer(Modifier.width(4.dp))
                        Text(selected.tip, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }

                Spacer(Modifier.height(10.dp))
                // Tapping plays the target through JaTts; a blank custom entry is ignored.
                Row(modifier = Modifier.clickable { if (targetKana.isNotEmpty()) JaTts.speak(targetKana) }, verticalAlignment = Alignment.CenterVertically) {
                    Icon(NkIcons.speak, null, modifier = Modifier.size(18.dp), tint = Vermillion)
                    Spacer(Modifier.width(6.dp))
                    Text("Nghe mẫu", fontSize = 14.sp, color = Vermillion, fontWeight = FontWeight.Medium)
                }
            }
        }

        Spacer(Modifier.height(14.dp))

        // Mic button: tap to record, tap again to stop
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The button is disabled while targetKana is blank, so an empty custom field can never
            // start a recording.
            Box(
                modifier = Modifier.size(64.dp)
                    .clip(CircleShape)
                    .background(if (recording) Vermillion else Sage)
                    .clickable(enabled = targetKana.isNotEmpty()) {
                        // While recording, a tap stops it; the effect above then scores the
                        // transcript. Otherwise every tap asks for RECORD_AUDIO, and recording
                        // starts only in the launcher callback when permission is granted.
                        if (recording) speech.stop()
                        else micLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
                    },
                contentAlignment = Alignment.Center
            ) {
                Icon(if (recording) NkIcons.circle else NkIcons.pronunciation, null,
                    modifier = Modifier.size(28.dp), tint = MaterialTheme.colorScheme.onPrimary)
            }
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                // Status text order: the live prompt while recording, else the last transcript
                // (which stays after a recording ends), else the starting hint.
                Text(
                    if (recording) "Đang nghe… nói: $targetKana"
                    else if (transcript.isNotEmpty()) "Nghe được: $transcript"
                    else "Bấm nút mic rồi đọc to, rõ ràng",
                    fontSize = 13.sp, color = if (recording) Vermillion else MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Progress maps micLevel linearly and clamps it: -2 or lower gives 0, 3 gives 0.5,
                // and 8 or higher gives a full bar.
                if (recording) {
                    Spacer(Modifier.height(6.dp))
                    // Mic level mapped and clamped to 0..1
                    LinearProgressIndicator(
                        progress = { ((micLevel + 2f) / 10f).coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth(), color = Vermillion
                    )
                }
            }
        }

        // Speech engine error, if any
        speechError?.let {
            // Shows whatever error string JaSpeech currently exposes, below the mic row, and
            // nothing when it is null.
            Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
        }

        // Result card with score breakdown
        Spacer(Modifier.height(14.dp))

        // Grades "S" and "A" are sage, "B" is gold, and any other grade falls to vermillion. The
        // card background uses the same colour at low alpha.
        result?.let { r ->
            val gradeColor = when (r.grade) {
                "A", "S" -> Sage
                "B" -> Gold
                else -> Vermillion
            }
            val containerColor = when (r.grade) {
                "A", "S" -> Sage.copy(alpha = 0.15f)
                "B" -> Gold.copy(alpha = 0.15f)
                else -> Vermillion.copy(alpha = 0.1f)
            }
            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(NKRadius.card), colors = CardDefaults.cardColors(containerColor = containerColor)) {
                Column(modifier = Modifier.padding(18.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(r.grade, fontSize = 44.sp, color = gradeColor, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(14.dp))
                        Column {
                            Text("${r.overallScore}/100", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                            Text(r.feedbackText, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // Each sub-score goes to ScoreBar, which expects a value on a 0 to 100 scale.
                    ScoreBar("Âm vị", r.phoneticScore)
                    ScoreBar("Phách", r.moraAccuracyScore)
                    ScoreBar("Nhịp", r.rhythmScore)
                    ScoreBar("Trôi chảy", r.fluencyScore)

                    Spacer(Modifier.height(10.dp))
                    Text("Nghe được: ${r.transcript}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)

                    Spacer(Modifier.height(10.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        r.moraBreakdown.forEach { moraScore ->
                            val col = when (moraScore.status) {
                                // perfect and good share a colour. As a when expression with no
                                // else branch, it must cover every Morastatus, so a new status
                                // will not compile until it is added here.
                                SpeechScorer.Morastatus.perfect, SpeechScorer.Morastatus.good -> Sage
                                SpeechScorer.Morastatus.warning -> Gold
                                SpeechScorer.Morastatus.error -> Vermillion
                            }
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(moraScore.mora, modifier = Modifier.background(col.copy(alpha = 0.15f), RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 4.dp), color = col, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                            }
                        }
                    }
                    // Below the mora chips, the feedback text is listed only for moras with status
                    // error.
                    r.moraBreakdown.filter { it.status == SpeechScorer.Morastatus.error }.forEach { moraScore ->
                        Spacer(Modifier.height(4.dp))
                        Text(moraScore.feedback, fontSize = 12.sp, color = Vermillion)
                    }
                }
            }

            // Corrective tips from SpeechScorer.correctionGuide
            Spacer(Modifier.height(10.dp))
            // Tips are recomputed on each recomposition from the current target and result. result
            // is cleared whenever the target changes, so both refer to the same phrase.
            SpeechScorer.correctionGuide(targetKanji, targetKana, r).forEach { tip ->
                Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), shape = RoundedCornerShape(NKRadius.card)) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        Text(tip.title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Text(tip.detail, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        tip.example?.let { Text(it, fontSize = 11.sp, color = Gold) }
                    }
                }
            }
        }
        Spacer(Modifier.height(30.dp))
    }
}

/**
 * Draws one labelled bar whose filled width is score/100 of the track. For example, 72 fills 72%
 * in gold, since the colour is sage at 80 or above, gold from 50 to 79 and vermillion below 50.
 */
@Composable
private fun ScoreBar(label: String, score: Int) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, fontSize = 12.sp, modifier = Modifier.width(60.dp))
        Box(modifier = Modifier.weight(1f).height(8.dp).clip(RoundedCornerShape(4.dp)).background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.TopStart) {
            Box(modifier = Modifier.fillMaxWidth(score / 100f).height(8.dp).clip(RoundedCornerShape(4.dp)).background(when { score >= 80 -> Sage; score >= 50 -> Gold; else -> Vermillion }))
        }
        Text("$score", fontSize = 11.sp, modifier = Modifier.width(28.dp), textAlign = TextAlign.End)
    }
}

/**
 * Adapts JaSpeech to DisposableEffectResult so the effect in PronunciationScreen can return it,
 * and dispose() releases the speech engine when the screen leaves composition.
 */
class PronunciationSpeechDisposable(private val speech: JaSpeech) : DisposableEffectResult {
    override fun dispose() { speech.release() }
}
