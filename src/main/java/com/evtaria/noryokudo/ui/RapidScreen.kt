package com.evtaria.noryokudo.ui

import android.os.SystemClock
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.CourseLessonDTO
import com.evtaria.noryokudo.core.JaTts
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.Prefs
import com.evtaria.noryokudo.core.VaultItemState
import com.evtaria.noryokudo.ui.theme.NKRadius
import com.evtaria.noryokudo.ui.theme.Gold
import com.evtaria.noryokudo.ui.theme.Sage
import com.evtaria.noryokudo.ui.theme.tungsten
import com.evtaria.noryokudo.ui.theme.Vermillion
import kotlinx.coroutines.delay

// Rapid fire flashcards: each card auto-flips (showing the meaning) after ~55% of the interval,
// auto-advances on a timer, and speaks the word aloud.

private val RAPID_LEVELS = listOf("N5", "N4", "N3", "N2", "N1")

// Seconds per card, from slow to a blink.
private val RAPID_SPEEDS = listOf(1.0f, 2.0f, 3.5f, 5.0f, 8.0f, 10.0f, 15.0f, 20.0f, 30.0f)

/**
 * Whole values drop the decimal: 2.0 → "2s", while 3.5 → "3.5s".
 */
private fun speedLabel(s: Float): String =
    if (s == s.toInt().toFloat()) "${s.toInt()}s" else "${s}s"

@Composable
fun RapidScreen(vm: AppViewModel, onBack: (() -> Unit)? = null) {
    val deck = remember { mutableStateOf<List<VaultItemState>?>(null) }
    val idx = remember { mutableIntStateOf(0) }
    val flipped = remember { mutableStateOf(false) }          // auto-flips to meaning midway through a card
    val playing = remember { mutableStateOf(false) }
    val muted = remember { mutableStateOf(false) }
    val loop = remember { mutableStateOf(true) }
    val finished = remember { mutableStateOf(false) }
    // Read from the saved setting once, when the screen is first composed.
    val intervalSec = remember { mutableFloatStateOf(Prefs.rapidIntervalSec.value.toFloat()) }
    val elapsed = remember { mutableLongStateOf(0L) }
    val imageCache = remember { mutableStateMapOf<String, String>() }           // cacheKey → image URL
    val exampleCache = remember { mutableStateMapOf<String, Pair<String, String>>() }  // cacheKey → (ví dụ, Việt)
    // A level filter just for this page; null = all.
    val levelFilter = remember { mutableStateOf<String?>(null) }
    val kind = remember { mutableStateOf(RapidKind.VOCAB) }
    // Lesson scope within the course.
    val lessonNo = remember { mutableIntStateOf(-1) }                          // -1 = toàn bộ
    val lessonLabel = remember { mutableStateOf<String?>(null) }
    val lessonPicker = remember { mutableStateOf(false) }
    val pickerLessons = remember { mutableStateOf<List<CourseLessonDTO>?>(null) }

    // Seconds to milliseconds, e.g. 3.5 → 3500.
    val intervalMs = (intervalSec.value * 1000).toLong()
    // Context = this page's level filter; fall back to the global level.
    val effLevel = levelFilter.value ?: vm.level
    // Uses the global course when the filter matches the global level. Otherwise it uses the
    // course stored for that level, falling back to "jlpt-" plus the lowercased level, e.g. "N3" →
    // "jlpt-n3".
    val effCourse = if (effLevel == vm.level) vm.courseId else (Prefs.courseFor(effLevel) ?: "jlpt-${effLevel.lowercase()}")

    // (Re)build the deck whenever the level filter, kind, or lesson changes.
    LaunchedEffect(levelFilter.value, kind.value, lessonNo.intValue) {
        // The deck is cleared first so the spinner shows while it rebuilds. Index, flip, end state
        // and timer all restart with the new deck.
        deck.value = null; idx.intValue = 0; flipped.value = false
        finished.value = false; elapsed.longValue = 0
        // A failed build becomes an empty deck, which shows the "no matching cards" message
        // instead of crashing.
        deck.value = runCatching { buildDeck(effLevel, effCourse, lessonNo, exampleCache, kind, levelFilter) }.getOrElse { emptyList() }
        // Playback starts automatically only when there is at least one card.
        playing.value = deck.value?.isNotEmpty() == true   // auto-start
    }
    // Any speech still running is cut off when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { JaTts.stop() } }

    // Pause the timer + voice while the app is backgrounded;
    // resume playing on return only if it was running when the app left the foreground.
    val lifecycleOwner = LocalLifecycleOwner.current
    val resumeOnReturn = remember { mutableStateOf(false) }
    // Keyed on the lifecycle owner, so the observer is moved if the owner changes and is always
    // removed on dispose.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    // Remembers to resume only if playback was running when the app left the
                    // foreground. A user-paused card stays paused on return.
                    if (playing.value) { resumeOnReturn.value = true; playing.value = false; JaTts.stop() }
                }
                Lifecycle.Event.ON_START -> {
                    // The flag is cleared on return so a later stop/start without playback does
                    // not restart it.
                    if (resumeOnReturn.value) { resumeOnReturn.value = false; playing.value = true }
                }
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    val cards = deck.value
    val card = cards?.getOrNull(idx.intValue)
    // Reset timer/flip on card change; prefetch extras + speak the current word and example.
    LaunchedEffect(idx.intValue, deck.value) {
        elapsed.longValue = 0
        flipped.value = false
        // The card is read from this composition's deck and index. With no card there is nothing
        // to speak or prefetch.
        val c = card ?: return@LaunchedEffect
        ensureExtras(imageCache, exampleCache, c)
        // Speech only happens while playing and unmuted. Extras are still fetched either way.
        if (playing.value && !muted.value) {
            // The reading is preferred over the display form; with no reading, the term itself is
            // spoken.
            val word = if (c.reading.isNullOrEmpty()) c.termDisplay else c.reading
            // Example sentence without its reading in full-width parentheses.
            val ex = exampleCache["${c.itemType}:${c.itemKey}"]?.first
                ?.takeIf { it.isNotEmpty() && it != c.termDisplay }
                ?.substringBefore("（")
            JaTts.speakSequence(listOfNotNull(word, ex))
        }
        // Prefetch extras for the next few cards.
        for (ahead in 1..3) {
            // Prefetch stops at the end of the deck and does not wrap around to the start.
            val next = cards?.getOrNull(idx.intValue + ahead) ?: break
            ensureExtras(imageCache, exampleCache, next)
        }
    }

    // Auto-advance timer — the heart of Rapid Fire. While not flipped the user sees the word; at
    // ~55% it flips to the meaning; at 100% it advances (waiting for the spoken word to finish,
    // capped by a grace period).
    LaunchedEffect(playing.value, finished.value, deck.value) {
        // This effect restarts whenever playing, finished or the deck changes. The guard keeps the
        // loop from running while paused, after the end, or before a deck exists.
        if (!(playing.value && !finished.value)) return@LaunchedEffect
        // The tick baseline is taken when the loop starts, so time spent paused or in the
        // background is never added to elapsed.
        var lastTick = SystemClock.elapsedRealtime()
        while (playing.value && !finished.value) {
            delay(50)
            val now = SystemClock.elapsedRealtime()
            // Time is summed from real clock deltas rather than counting 50 ms ticks, so a late or
            // slow delay does not stretch the card.
            elapsed.longValue += now - lastTick
            lastTick = now
            // Flips at 55% of the interval using integer math; a 5 s card (5000 ms) flips at 5000
            // * 55 / 100 = 2750 ms. The timer bar switches colour at the same 0.55 mark.
            if (!flipped.value && elapsed.longValue >= intervalMs * 55 / 100) flipped.value = true
            if (elapsed.longValue >= intervalMs) {
                val speaking = !muted.value && JaTts.isSpeaking
                // Past the interval, the card waits while the voice is still speaking, but never
                // longer than 8 s extra. A 3 s card advances by 11000 ms at the latest. When
                // muted, speech is ignored and the card advances on time.
                if (!speaking || elapsed.longValue >= intervalMs + 8000) {
                    val size = cards?.size ?: 0
                    // At the last card, it wraps to the first when looping. Otherwise it stops the
                    // voice and marks the deck finished, which ends this loop.
                    if (idx.intValue < size - 1) { idx.intValue += 1 }
                    else if (loop.value) { idx.intValue = 0 }
                    else { playing.value = false; finished.value = true; JaTts.stop() }
                    // The next card starts from zero with its word side up. The index change also
                    // re-runs the card effect, which resets these again.
                    elapsed.longValue = 0
                    flipped.value = false
                }
            }
        }
    }

    // Lesson picker: load the course's lessons whenever it opens (or the level changes).
    LaunchedEffect(lessonPicker.value, levelFilter.value) {
        if (!lessonPicker.value) return@LaunchedEffect
        // Reset to null so the dialog shows a loading card on each open. A failed request shows
        // the empty state.
        pickerLessons.value = null
        pickerLessons.value = runCatching { NoryokudoApi.courseLessons(effCourse) }.getOrElse { emptyList() }
    }
    if (lessonPicker.value) {
        AlertDialog(
            onDismissRequest = { lessonPicker.value = false },
            confirmButton = { TextButton(onClick = { lessonPicker.value = false }) { Text("Đóng") } },
            title = { Text("Bài học") },
            text = {
                val ls = pickerLessons.value
                if (ls == null) {
                    LoadingCard()
                } else if (ls.isEmpty()) {
                    EmptyState("book.closed", "Cấp này chưa có bài học.")
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // "Toàn bộ" resets the scope.
                        listOf(-1 to "Toàn bộ bài").forEach { (no, name) ->
                            Text(name, color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp,
                                fontWeight = if (lessonNo.intValue == no) FontWeight.Bold else FontWeight.Normal,
                                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(NKRadius.button))
                                    .clickable { lessonNo.intValue = -1; lessonLabel.value = null; lessonPicker.value = false }
                                    .padding(horizontal = 12.dp, vertical = 11.dp))
                        }
                        ls.forEach { l ->
                            Text("Bài ${l.no} · ${l.jaTitle}", color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp,
                                fontWeight = if (lessonNo.intValue == l.no) FontWeight.Bold else FontWeight.Normal,
                                maxLines = 2, overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(NKRadius.button))
                                    .clickable { lessonNo.intValue = l.no; lessonLabel.value = "Bài ${l.no}"; lessonPicker.value = false }
                                    .padding(horizontal = 12.dp, vertical = 11.dp))
                        }
                    }
                }
            },
        )
    }

    // Card height ~52% of the screen height, clamped to 270–480 dp.
    val cardHeight = (LocalConfiguration.current.screenHeightDp * 0.52f).toInt().coerceIn(270, 480).dp
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,   // header/filter left-aligned
    ) {
        Spacer(Modifier.height(16.dp))
        // ── Header + level filter ──
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // In-tab back arrow, shown only when a back action is given.
            if (onBack != null) {
                Icon(NkIcons.back, contentDescription = "Quay lại",
                    Modifier.clickable(onClick = onBack).padding(end = 10.dp).size(22.dp))
            }
            Text("Lướt nhanh", fontWeight = FontWeight.Bold, fontSize = 19.sp)
            Spacer(Modifier.weight(1f))
            RecallHintsMenu()
        }
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The leading null is the "all levels" chip, and it clears the page filter.
            listOf<String?>(null).plus(RAPID_LEVELS).forEach { lvl ->
                val active = levelFilter.value == lvl
                Text(lvl ?: "Tất cả",
                    color = if (active) Vermillion else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp, fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier.clickable { selectLevel(lvl, levelFilter) }.padding(horizontal = 10.dp, vertical = 8.dp))
            }
        }
        // Card kind picker plus a lesson-scope picker.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            RapidKind.entries.forEach { k ->
                val active = kind.value == k
                Text(k.label,
                    color = if (active) Vermillion else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp, fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier.clickable { selectKind(k, kind) }.padding(horizontal = 10.dp, vertical = 8.dp))
            }
            Spacer(Modifier.weight(1f))
            Text(lessonLabel.value ?: "Chọn bài",
                color = if (lessonLabel.value != null) Vermillion else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable { lessonPicker.value = true }.padding(horizontal = 10.dp, vertical = 8.dp))
            if (lessonLabel.value != null) {
                // Clearing the lesson label and number together rebuilds the deck for the whole
                // course.
                Icon(NkIcons.close, contentDescription = "Bỏ chọn bài",
                    Modifier.clickable { lessonNo.intValue = -1; lessonLabel.value = null }.padding(6.dp).size(16.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Spacer(Modifier.height(6.dp))

        when {
            cards == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Vermillion) }
            cards.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Không có thẻ phù hợp (${kind.value.label}${levelFilter.value?.let { " · $it" } ?: ""})",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
            // Replay resets the index and restarts playback. Changing finished and playing
            // restarts the timer effect.
            finished.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Hết deck — ${cards.size} thẻ", fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
                    Spacer(Modifier.height(10.dp))
                    Text("Chơi lại", color = Vermillion, fontSize = 15.sp,
                        modifier = Modifier.clickable { idx.intValue = 0; finished.value = false; playing.value = true }.padding(10.dp))
                }
            }
            else -> {
                // ── The card ──
                if (card != null) {
                    Card(Modifier.fillMaxWidth().height(cardHeight).clickable {
                        onCardTap(cards, flipped, playing, elapsed, idx, loop, finished)
                    }, shape = RoundedCornerShape(NKRadius.card)) {
                        cardBody(intervalMs, elapsed, card, exampleCache, imageCache, playing, muted, flipped, cardHeight)
                    }
                }
                Spacer(Modifier.height(16.dp))

                // ── Controls: prev · play · counter · mute · next ──
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                    // Back is disabled on the first card, and going back never wraps.
                    val canBack = idx.intValue > 0
                    Icon(NkIcons.prev, contentDescription = "Thẻ trước",
                        modifier = Modifier.clickable(enabled = canBack) { idx.intValue -= 1; elapsed.longValue = 0; flipped.value = false }.padding(12.dp).size(22.dp),
                        tint = if (canBack) Vermillion else MaterialTheme.colorScheme.onSurfaceVariant)
                    Icon(if (playing.value) NkIcons.pause else NkIcons.play, contentDescription = if (playing.value) "Tạm dừng" else "Phát",
                        modifier = Modifier.clickable {
                            playing.value = !playing.value
                            // Resuming restarts the current card's timer from zero and speaks it
                            // again. Pausing silences the voice at once.
                            if (!playing.value) JaTts.stop() else { elapsed.longValue = 0; speakCurrent(exampleCache, deck, idx, muted) }
                        }.padding(12.dp).size(24.dp), tint = Vermillion)
                    Text("${idx.intValue + 1}/${cards.size}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    Icon(if (muted.value) NkIcons.mute else NkIcons.speak, contentDescription = if (muted.value) "Bật tiếng" else "Tắt tiếng",
                        modifier = Modifier.clickable { muted.value = !muted.value; if (muted.value) JaTts.stop() else if (playing.value) speakCurrent(exampleCache, deck, idx, muted) }.padding(12.dp).size(20.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    // On the last card, next stays enabled only when looping.
                    val canNext = idx.intValue < cards.size - 1 || loop.value
                    Icon(NkIcons.next, contentDescription = "Thẻ sau",
                        modifier = Modifier.clickable(enabled = canNext) { nextCard(cards, elapsed, flipped, idx) }.padding(12.dp).size(22.dp),
                        tint = Vermillion)
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    // Speed row scrolls horizontally so the whole ladder stays reachable.
                    Row(Modifier.weight(1f, fill = false).horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        RAPID_SPEEDS.forEach { sp ->
                            val ms = (sp * 1000).toLong()
                            // Selection is compared in milliseconds, and the current speed cannot
                            // be tapped again.
                            val sel = intervalMs == ms
                            Text(speedLabel(sp),
                                color = if (sel) Vermillion else MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 13.sp, fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                                modifier = Modifier.clickable(enabled = !sel) { setSpeed(sp, intervalSec, elapsed) }.padding(horizontal = 6.dp, vertical = 8.dp))
                        }
                    }
                    Icon(if (loop.value) NkIcons.repeat else Icons.AutoMirrored.Rounded.ArrowForward,
                        contentDescription = if (loop.value) "Đang lặp" else "Hết dừng",
                        modifier = Modifier.clickable { loop.value = !loop.value }.padding(8.dp).size(18.dp),
                        tint = if (loop.value) Sage else MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

// The card front/back: timer bar, optional image, term, sub line and example sentence.
@Composable
private fun cardBody(
    intervalMs: Long, elapsed: MutableLongState, card: VaultItemState, exampleCache: MutableMap<String, Pair<String, String>>, imageCache: MutableMap<String, String>,
    playing: MutableState<Boolean>, muted: MutableState<Boolean>, flipped: MutableState<Boolean>, cardHeight: Dp,
) {
    val example = exampleCache[card.cacheKey]
    Column(Modifier.fillMaxSize().padding(18.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        // Timer bar
        val p = if (intervalMs <= 0) 1.0 else (elapsed.longValue.toDouble() / intervalMs).coerceIn(0.0, 1.0)
        LinearProgressIndicator(progress = { p.toFloat() }, modifier = Modifier.fillMaxWidth(0.6f),
            color = if (p < 0.55) Vermillion else Gold, trackColor = MaterialTheme.colorScheme.surfaceVariant)
        // Before the flip, prompt to say the answer out loud.
        if (!flipped.value) {
            Spacer(Modifier.height(6.dp))
            Text("Nói to trước khi hiện đáp án!", color = tungsten, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        if (Prefs.rapidShowImage.value) {
            Spacer(Modifier.height(6.dp))
            // Keep a constant slot so the term doesn't jump on the flip.
            RapidImageSlot(imageCache[card.cacheKey], height = (cardHeight * 0.44f).coerceIn(120.dp, 240.dp))
        }
        Spacer(Modifier.height(6.dp))
        // Each side has its own display setting: one before the flip and one after.
        when (val shown = if (flipped.value) Prefs.rapidFrontOnback.value else Prefs.rapidFrontDisplay.value) {
            RapidFrontDisplay.BOTH -> {
                Text(card.termDisplay, fontWeight = FontWeight.Bold, fontSize = if (!card.reading.isNullOrEmpty()) 22.sp else 27.sp,
                    textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
                card.reading?.takeIf { it.isNotEmpty() }?.let {
                    Text(it, color = Vermillion, fontWeight = FontWeight.SemiBold, fontSize = 18.sp, textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            else -> Text(shown.term(card).ifEmpty { "—" }, color = if (shown == RapidFrontDisplay.MEANING) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold, fontSize = if (shown == RapidFrontDisplay.MEANING) 19.sp else 27.sp,
                textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // Sub line per the current side's setting: the answer (shown as "…" without recall hints)
        // or the reading.
        val sub = if (flipped.value) Prefs.rapidBlurOnback.value else Prefs.rapidBlurMeaning.value
        // False shows the answer line, true shows the reading. The answer is masked as "…" unless
        // recall hints are on.
        when (sub) {
            false -> card.meaning.takeIf { it.isNotEmpty() }?.let { ans ->
                Text(if (DisplayPrefs.recallHints.value) "Đáp án: $ans" else "…", textAlign = TextAlign.Center,
                    fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 3, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth())
            }
            true -> card.reading?.takeIf { it.isNotEmpty() }?.let {
                Text(it, color = Vermillion, fontWeight = FontWeight.SemiBold, fontSize = 17.sp, textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        // The example shows under the same rule used for speech: non-empty and different from the
        // term.
        example?.first?.takeIf { it.isNotEmpty() && it != card.termDisplay }?.let { ja ->
            Spacer(Modifier.height(10.dp))
            // Example sentence; with the hide-kanji option it is shown with furigana.
            if (Prefs.rapidExampleHideKanji.value) {
                val text = annotatedJaFurigana(ja)
                CompositionLocalProvider(LocalInlineContent provides furiganaInlineContent(onyomi = emptyMap())) {
                    Text(text, fontWeight = FontWeight.Medium, fontSize = 18.sp, textAlign = TextAlign.Center,
                        maxLines = 2, lineHeight = 30.sp, overflow = TextOverflow.Ellipsis)
                }
            } else {
                Text(ja, fontWeight = FontWeight.Medium, fontSize = 18.sp, textAlign = TextAlign.Center,
                    maxLines = 2, lineHeight = 25.sp, overflow = TextOverflow.Ellipsis)
            }
            // The Vietnamese line appears only when it is non-empty.
            example.second.takeIf { it.isNotEmpty() }?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
