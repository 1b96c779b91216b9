/*
 * Runs a timed flashcard drill. RapidScreen keeps all session state in remembered Compose state
 * and builds a deck of VaultItemState with buildDeck. A loop that ticks every 50 ms flips the card
 * at 55% of the interval and moves on at 100%. A second effect, keyed on the card index and the
 * deck, fills two snapshot maps with images and example sentences through ensureExtras, then
 * speaks through JaTts. Taps, the control row and the lesson picker write the same state objects,
 * and those writes restart the effects keyed on them. A lifecycle observer and two
 * DisposableEffectResult classes pause playback and stop speech when the screen is left.
 */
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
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
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.CourseLessonDTO
import com.evtaria.noryokudo.core.JaTts
import com.evtaria.noryokudo.core.LessonItems
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.Prefs
import com.evtaria.noryokudo.core.RapidFrontDisplay
import com.evtaria.noryokudo.core.Vault
import com.evtaria.noryokudo.core.VaultItemState
import com.evtaria.noryokudo.ui.theme.DeepBlue
import com.evtaria.noryokudo.ui.theme.Gold
import com.evtaria.noryokudo.ui.theme.NKRadius
import com.evtaria.noryokudo.ui.theme.Sage
import com.evtaria.noryokudo.ui.theme.Vermillion
import com.evtaria.noryokudo.ui.theme.tungsten
import kotlinx.coroutines.delay

// Rapid fire flashcards: each card auto-flips (showing the meaning) after ~55% of the interval,
// auto-advances on a timer, and speaks the word aloud.

private val RAPID_LEVELS = listOf("N5", "N4", "N3", "N2", "N1")

// Seconds per card, from slow to a blink.
private val RAPID_SPEEDS = listOf(1.0f, 2.0f, 3.5f, 5.0f, 8.0f, 10.0f, 15.0f, 20.0f, 30.0f)

/**
 * Whole-second speeds drop the decimal by comparing the value with its truncated int, so 2.0f
 * gives "2s" while 3.5f keeps "3.5s".
 */
private fun speedLabel(s: Float): String =
    if (s == s.toInt().toFloat()) "${s.toInt()}s" else "${s}s"

/**
 * Owns every piece of session state and hands the holders to the helpers below; the back arrow in
 * the header is drawn only when onBack is non-null.
 */
@Composable
fun RapidScreen(vm: AppViewModel, onBack: (() -> Unit)? = null) {
    // Null means the deck is still loading and an empty list means nothing matched; the when near
    // the bottom branches on exactly these two cases before drawing a card.
    val deck = remember { mutableStateOf<List<VaultItemState>?>(null) }
    // Position in the deck; the deck effect resets it to 0 before new cards arrive, so it never
    // points past the end of a shorter deck.
    val idx = remember { mutableIntStateOf(0) }
    val flipped = remember { mutableStateOf(false) }          // auto-flips to meaning midway through a card
    val playing = remember { mutableStateOf(false) }
    val muted = remember { mutableStateOf(false) }
    val loop = remember { mutableStateOf(true) }
    val finished = remember { mutableStateOf(false) }
    // Seeded from Prefs once, because remember keeps the first value; setSpeed later writes both
    // this state and Prefs so the two stay in step.
    val intervalSec = remember { mutableFloatStateOf(Prefs.rapidIntervalSec.value.toFloat()) }
    // Milliseconds shown on the current card, summed by the timer loop; every navigation path
    // resets it to 0 so each card gets a full interval.
    val elapsed = remember { mutableLongStateOf(0L) }
    // Remembered at screen level, so fetched images survive deck rebuilds and level or kind
    // switches for as long as the screen stays composed.
    val imageCache = remember { mutableStateMapOf<String, String>() }           // cacheKey → image URL
    // Filled both by buildDeck for lesson decks and by ensureExtras; cardBody and speakCurrent
    // only read it.
    val exampleCache = remember { mutableStateMapOf<String, Pair<String, String>>() }  // cacheKey → (ví dụ, Việt)
    // A level filter just for this page; null = all.
    val levelFilter = remember { mutableStateOf<String?>(null) }
    // The session starts on vocabulary only; changing it is a key of the deck effect, so the deck
    // is rebuilt.
    val kind = remember { mutableStateOf(RapidKind.VOCAB) }
    // Lesson scope within the course.
    val lessonNo = remember { mutableIntStateOf(-1) }                          // -1 = toàn bộ
    // Non-null exactly while a lesson chosen in the picker is active; it drives both the
    // highlighted label and the clear icon.
    val lessonLabel = remember { mutableStateOf<String?>(null) }
    // Opening the picker both shows the dialog and triggers the effect that loads its lesson list.
    val lessonPicker = remember { mutableStateOf(false) }
    // Null while the lesson list loads, an empty list after an empty answer or a failed request.
    val pickerLessons = remember { mutableStateOf<List<CourseLessonDTO>?>(null) }

    // Seconds to milliseconds, e.g. 3.5f gives 3500; the speed chips convert the same way, so
    // equality picks the highlighted chip.
    val intervalMs = (intervalSec.value * 1000).toLong()
    // Context = this page's level filter; fall back to the global level.
    val effLevel = levelFilter.value ?: vm.level
    // The global course is used only when the page level equals the global level; otherwise the
    // course saved for that level, or a built name, e.g. N3 gives "jlpt-n3".
    val effCourse = if (effLevel == vm.level) vm.courseId else (Prefs.courseFor(effLevel) ?: "jlpt-${effLevel.lowercase()}")

    // (Re)build the deck whenever the level filter, kind, or lesson changes.
    LaunchedEffect(levelFilter.value, kind.value, lessonNo.intValue) {
        // Setting the deck to null first shows the spinner during the rebuild, and the index,
        // flip, end flag and timer start clean for the new deck.
        deck.value = null; idx.intValue = 0; flipped.value = false
        finished.value = false; elapsed.longValue = 0
        // Any exception, including a failed lesson download, ends in an empty deck and the "no
        // cards" message rather than a spinner that never stops.
        deck.value = runCatching { buildDeck(effLevel, effCourse, lessonNo, exampleCache, kind, levelFilter) }.getOrElse { emptyList() }
        // Playback starts only for a non-empty deck; this write is what lets the timer effect
        // begin ticking.
        playing.value = deck.value?.isNotEmpty() == true   // auto-start
    }
    // The returned object stops speech when the screen leaves composition, even in the middle of a
    // sentence.
    DisposableEffect(Unit) { RapidTtsDisposable() }

    // Rời màn hình thì tạm dừng tự phát và dừng đọc; quay lại thì phát tiếp nếu trước đó đang phát.
    // Pause the timer + voice while the app is backgrounded;
    // resume playing on return only if it was running when the app left the foreground.
    val lifecycleOwner = LocalLifecycleOwner.current
    // True only between an ON_STOP that paused a running session and the next ON_START.
    val resumeOnReturn = remember { mutableStateOf(false) }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    // Only a running session is paused and flagged, so a session the user paused
                    // stays paused after the app comes back.
                    if (playing.value) { resumeOnReturn.value = true; playing.value = false; JaTts.stop() }
                }
                Lifecycle.Event.ON_START -> {
                    // Writing playing restarts the timer effect, which takes a fresh clock
                    // reading, so the background time is not added to elapsed.
                    if (resumeOnReturn.value) { resumeOnReturn.value = false; playing.value = true }
                }
                else -> {}
            }
        }
        // The observer is added here and removed by RapidLifecycleDisposable when the owner
        // changes or the screen leaves, so observers do not pile up.
        lifecycleOwner.lifecycle.addObserver(observer)
        RapidLifecycleDisposable(lifecycleOwner, observer)
    }

    val cards = deck.value
    // Null while loading, for an empty deck or for an index out of range; getOrNull avoids an
    // exception in each case.
    val card = cards?.getOrNull(idx.intValue)
    // Reset timer/flip on card change; prefetch extras + speak the current word and example.
    LaunchedEffect(idx.intValue, deck.value) {
        // Each new card or new deck starts with a zero timer and its front side.
        elapsed.longValue = 0
        flipped.value = false
        // With no card to show, neither fetching nor speech happens.
        val c = card ?: return@LaunchedEffect
        // The current card's extras are awaited before the prefetch loop, so its image and example
        // arrive first.
        ensureExtras(imageCache, exampleCache, c)
        // Called after ensureExtras, so the spoken sequence can include the example sentence it
        // just cached; while paused nothing is spoken.
        if (playing.value) speakCurrent(exampleCache, deck, idx, muted)
        // Prefetch extras for the next few cards.
        for (ahead in 1..3) {
            // The look-ahead stops at the deck end and does not wrap, e.g. index 8 of 10 cards
            // prefetches only index 9.
            val next = cards?.getOrNull(idx.intValue + ahead) ?: break
            ensureExtras(imageCache, exampleCache, next)
        }
    }

    // Auto-advance timer — the heart of Rapid Fire. While not flipped the user sees the word; at
    // ~55% it flips to the meaning; at 100% it advances (waiting for the spoken word to finish,
    // capped by a grace period).
    LaunchedEffect(playing.value, finished.value, deck.value, intervalMs) {
        // This effect restarts whenever playing, finished, the deck or the speed changes. The guard keeps the
        // loop from running while paused, after the end, or before a deck exists.
        if (!(playing.value && !finished.value)) return@LaunchedEffect
        // Time is measured from the real clock instead of counting 50 ms steps, so elapsed follows
        // wall time even when a delay runs late.
        var lastTick = SystemClock.elapsedRealtime()
        while (playing.value && !finished.value) {
            // The loop checks its condition every 50 ms, so a pause or the end flag stops it
            // within one tick even before the effect restarts.
            delay(50)
            val now = SystemClock.elapsedRealtime()
            elapsed.longValue += now - lastTick
            lastTick = now
            // Integer maths, e.g. 3500 * 55 / 100 = 1925 ms; the timer bar in cardBody changes
            // colour at the same ratio.
            if (!flipped.value && elapsed.longValue >= intervalMs * 55 / 100) flipped.value = true
            if (elapsed.longValue >= intervalMs) {
                // Muted sessions never wait for speech, since the voice is not used while muted.
                val speaking = !muted.value && JaTts.isSpeaking
                // Waits for speech to finish but not forever, e.g. a 3500 ms card moves on by
                // 11500 ms at the latest.
                if (!speaking || elapsed.longValue >= intervalMs + 8000) {
                    val size = cards?.size ?: 0
                    // Steps forward while cards remain; at the end it wraps to 0 when loop is on,
                    // otherwise it stops, sets the end flag and silences speech.
                    if (idx.intValue < size - 1) { idx.intValue += 1 }
                    else if (loop.value) { idx.intValue = 0 }
                    else { playing.value = false; finished.value = true; JaTts.stop() }
                    // Reset after a move so the next card starts at zero; the card effect also
                    // does this when the index changes.
                    elapsed.longValue = 0
                    flipped.value = false
                }
            }
        }
    }

    // Lesson picker: load the course's lessons whenever it opens (or the level changes).
    LaunchedEffect(lessonPicker.value, levelFilter.value) {
        // Closing the dialog changes a key but skips loading, so a reopen always reloads the list.
        if (!lessonPicker.value) return@LaunchedEffect
        // Clearing the list first makes LessonPickerBody show its loading card during the request.
        pickerLessons.value = null
        // A failed request becomes an empty list, which the picker shows as its empty state.
        pickerLessons.value = runCatching { NoryokudoApi.courseLessons(effCourse) }.getOrElse { emptyList() }
    }
    if (lessonPicker.value) {
        // The dialog's only button closes it, and so does dismissing it; choosing a row closes it
        // too.
        AlertDialog(
            onDismissRequest = { lessonPicker.value = false },
            confirmButton = { LessonPickerCancelButton(lessonPicker) },
            title = { Text("Bài học") },
            text = { LessonPickerBody(pickerLessons, lessonPicker, lessonNo, lessonLabel) },
        )
    }

    // Card height ~52% of the screen height, clamped to 270–480 dp.
    val cardHeight = (LocalConfiguration.current.screenHeightDp * 0.52f).toInt().coerceIn(270, 480).dp
    // The whole page scrolls vertically, so the card, controls and speed row stay reachable on
    // short screens.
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
            // A null entry goes before the levels so the first chip clears the filter; a tap
            // changes a deck-effect key and rebuilds the deck.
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
            // Chips follow the enum declaration order: all, vocabulary, kanji.
            RapidKind.entries.forEach { k ->
                val active = kind.value == k
                Text(k.label,
                    color = if (active) Vermillion else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp, fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier.clickable { selectKind(k, kind) }.padding(horizontal = 10.dp, vertical = 8.dp))
            }
            Spacer(Modifier.weight(1f))
            // Shows the active lesson label or a prompt; a tap opens the picker and starts its
            // load.
            Text(lessonLabel.value ?: "Chọn bài",
                color = if (lessonLabel.value != null) Vermillion else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable { lessonPicker.value = true }.padding(horizontal = 10.dp, vertical = 8.dp))
            if (lessonLabel.value != null) {
                // Clearing resets the lesson number to -1, which the deck effect sees as a change
                // and rebuilds the deck from the Vault.
                Icon(NkIcons.close, contentDescription = "Bỏ chọn bài",
                    Modifier.clickable { lessonNo.intValue = -1; lessonLabel.value = null }.padding(6.dp).size(16.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Spacer(Modifier.height(6.dp))

        // Order matters: null before empty, and empty before finished, so a finished flag never
        // hides a missing deck.
        when {
            cards == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Vermillion) }
            cards.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // The empty message names the kind and, when set, the level filter, so the user
                // can see which choice matched nothing.
                Text("Không có thẻ phù hợp (${kind.value.label}${levelFilter.value?.let { " · $it" } ?: ""})",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
            finished.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Hết deck — ${cards.size} thẻ", fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
                    Spacer(Modifier.height(10.dp))
                    // Replay resets the index and the end flag and starts playback; the deck is
                    // kept, and the restart keys the timer effect again.
                    Text("Chơi lại", color = Vermillion, fontSize = 15.sp,
                        modifier = Modifier.clickable { idx.intValue = 0; finished.value = false; playing.value = true }.padding(10.dp))
                }
            }
            else -> {
                // ── The card ──
                if (card != null) {
                    // A tap reveals the answer first; while paused, a second tap moves on as
                    // onCardTap decides.
                    Card(Modifier.fillMaxWidth().height(cardHeight).clickable {
                        onCardTap(cards, flipped, playing, elapsed, idx, loop, finished)
                    }, shape = RoundedCornerShape(NKRadius.card)) {
                        cardBody(intervalMs, elapsed, card, exampleCache, imageCache, playing, muted, flipped, cardHeight)
                    }
                }
                Spacer(Modifier.height(16.dp))

                // ── Controls: prev · play · counter · mute · next ──
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                    // No backward wrap: the button is off on the first card even when loop is on.
                    val canBack = idx.intValue > 0
                    Icon(NkIcons.prev, contentDescription = "Thẻ trước",
                        modifier = Modifier.clickable(enabled = canBack) { idx.intValue -= 1; elapsed.longValue = 0; flipped.value = false }.padding(12.dp).size(22.dp),
                        tint = if (canBack) Vermillion else MaterialTheme.colorScheme.onSurfaceVariant)
                    Icon(if (playing.value) NkIcons.pause else NkIcons.play, contentDescription = if (playing.value) "Tạm dừng" else "Phát",
                        modifier = Modifier.clickable {
                            // Pausing silences speech at once; resuming zeroes the timer and
                            // speaks right away, since the card effect only speaks when the index
                            // or deck changes.
                            playing.value = !playing.value
                            if (!playing.value) JaTts.stop() else { elapsed.longValue = 0; speakCurrent(exampleCache, deck, idx, muted) }
                        }.padding(12.dp).size(24.dp), tint = Vermillion)
                    Text("${idx.intValue + 1}/${cards.size}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    // Muting stops current speech; unmuting speaks again only while playing.
                    Icon(if (muted.value) NkIcons.mute else NkIcons.speak, contentDescription = if (muted.value) "Bật tiếng" else "Tắt tiếng",
                        modifier = Modifier.clickable { muted.value = !muted.value; if (muted.value) JaTts.stop() else if (playing.value) speakCurrent(exampleCache, deck, idx, muted) }.padding(12.dp).size(20.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    // With loop on, the button is always on, and nextCard wraps from the last card
                    // to the first.
                    val canNext = idx.intValue < cards.size - 1 || loop.value
                    Icon(NkIcons.next, contentDescription = "Thẻ sau",
                        modifier = Modifier.clickable(enabled = canNext) { nextCard(cards, elapsed, flipped, idx) }.padding(12.dp).size(22.dp),
                        tint = Vermillion)
                }
                // Speed chips share the row with the loop toggle; fill = false lets the chip row
                // shrink to its content.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    // Speed row scrolls horizontally so the whole ladder stays reachable.
                    Row(Modifier.weight(1f, fill = false).horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        RAPID_SPEEDS.forEach { speed ->
                            val ms = (speed * 1000).toLong()
                            // Selection is compared in milliseconds, the same unit the timer uses.
                            val sel = intervalMs == ms
                            Text(speedLabel(speed),
                                color = if (sel) Vermillion else MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 13.sp, fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                                modifier = Modifier.clickable(enabled = !sel) { setSpeed(speed, intervalSec, elapsed) }.padding(horizontal = 6.dp, vertical = 8.dp))
                        }
                    }
                    // Loop only decides what happens after the last card, both for the timer and
                    // for a tap on a paused card.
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
    // Null until an example has been cached for this card; the sentence block below then draws
    // nothing.
    val example = exampleCache[card.cacheKey]
    Column(Modifier.fillMaxSize().padding(18.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Row(Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top) {
            Text(card.itemType,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp)
            Spacer(Modifier.weight(1f))
            // The speaker mark is shown only while playback runs with sound.
            if (playing.value && !muted.value) {
                Icon(NkIcons.speak, null, Modifier.size(16.dp), tint = Vermillion)
            }
        }
        // Timer bar
        val p = if (intervalMs <= 0) 1.0 else (elapsed.longValue.toDouble() / intervalMs).coerceIn(0.0, 1.0)
        // Progress is clamped to 0..1, and a non-positive interval shows a full bar; the switch to
        // Gold at 0.55 happens at the same moment as the flip.
        LinearProgressIndicator(progress = { p.toFloat() }, modifier = Modifier.fillMaxWidth(0.6f),
            color = if (p < 0.55) Vermillion else Gold, trackColor = MaterialTheme.colorScheme.surfaceVariant)
        // Before the flip, prompt to say the answer out loud.
        if (!flipped.value) {
            Spacer(Modifier.height(6.dp))
            Text("Nói to trước khi hiện đáp án!", color = tungsten, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        // The slot is drawn even when no image URL is cached, so the layout does not shift once
        // one arrives.
        if (Prefs.rapidShowImage.value) {
            Spacer(Modifier.height(6.dp))
            // Keep a constant slot so the term doesn't jump on the flip.
            RapidImageSlot(imageCache[card.cacheKey], height = (cardHeight * 0.44f).coerceIn(120.dp, 240.dp))
        }
        Spacer(Modifier.height(6.dp))
        // Each side has its own Prefs setting; BOTH draws term and reading, using 22 sp when a
        // reading exists and 27 sp otherwise, and other modes draw their text or a dash.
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
        // Choice per side: false shows the meaning, or "…" when the hide-meaning hint is on, and
        // true shows the reading; when the chosen field is empty, nothing is drawn.
        when (sub) {
            false -> card.meaningVi?.takeIf { it.isNotEmpty() }?.let { ans ->
                Text(if (!Prefs.hintHideMeaning.value) "Đáp án: $ans" else "…", textAlign = TextAlign.Center,
                    fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 3, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth())
            }
            true -> card.reading?.takeIf { it.isNotEmpty() }?.let {
                Text(it, color = Vermillion, fontWeight = FontWeight.SemiBold, fontSize = 17.sp, textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        // The front shows a tap hint that differs between auto-play and manual mode; the back
        // shows Hán-Việt when the card has it.
        if (!flipped.value) {
            Text(if (playing.value) "Đang tự chạy — chạm để xem nghĩa" else "Chạm để lật thẻ",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        } else {
            // Hán-Việt
            card.hanViet?.takeIf { it.isNotEmpty() }?.let { hv ->
                HintReveal(Prefs.hintHideHanViet.value, card.itemKey, "Hán-Việt đang ẩn") {
                    Text("Hán-Việt: $hv", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                }
            }
        }
        // The example is skipped when it is empty or just repeats the term, so a card never shows
        // its own word twice.
        example?.first?.takeIf { it.isNotEmpty() && it != card.termDisplay }?.let { ja ->
            Spacer(Modifier.height(10.dp))
            // Example sentence; with the hide-kanji option it is shown with furigana.
            if (Prefs.rapidExampleHideKanji.value) {
                // Kanji runs that carry a bracketed reading become inline slots; text without such
                // runs stays plain.
                val text = annotatedJaFurigana(ja)
                // An empty on'yomi map means no reading is tinted; the provided map is passed
                // straight back as the Text's inline content.
                CompositionLocalProvider(LocalInlineContent provides furiganaInlineContent(onyomi = emptyMap())) {
                    Text(text, fontWeight = FontWeight.Medium, fontSize = 18.sp, textAlign = TextAlign.Center,
                        maxLines = 2, lineHeight = 30.sp, overflow = TextOverflow.Ellipsis, inlineContent = LocalInlineContent.current)
                }
            } else {
                Text(ja, fontWeight = FontWeight.Medium, fontSize = 18.sp, textAlign = TextAlign.Center,
                    maxLines = 2, lineHeight = 25.sp, overflow = TextOverflow.Ellipsis)
            }
            // The second part of the pair is drawn only when non-empty, so an example without a
            // translation leaves no blank line.
            example.second.takeIf { it.isNotEmpty() }?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** What kind of review card a rapid-fire session shows. */
private enum class RapidKind(val label: String, val itemType: String?) {
    /**
     * ALL has no item type, while each other kind carries the type string that matches uses.
     */
    ALL("Tất cả", null), VOCAB("Từ vựng", "vocab"), KANJI("Kanji", "kanji");
    fun matches(type: String) = when (this) {
        // ALL keeps everything except grammar, so grammar items from a lesson never reach the
        // deck.
        ALL -> type != "grammar"
        VOCAB -> type == "vocab"
        KANJI -> type == "kanji"
    }
}

/** Build deck for the chosen kind. */
private suspend fun buildDeck(
    effLevel: String,
    effCourse: String,
    lessonNo: MutableIntState,
    exampleCache: SnapshotStateMap<String, Pair<String, String>>,
    kind: MutableState<RapidKind>,
    levelFilter: MutableState<String?>,
): List<VaultItemState> {
  // The lesson number is read once here, so the whole build works on one lesson.
  val ln = lessonNo.intValue
  // Lesson target → store lesson content in Vault (for SRS) AND give a
  // contextual example sentence per item, then drill THAT lesson.
  if (ln >= 0) {
    // This call is not wrapped, so a failure reaches the runCatching in the deck effect and leaves
    // an empty deck.
    val ws = NoryokudoApi.lessonWorkspace(effCourse, ln)
    // Each save is wrapped on its own, so one failing item does not stop the rest of the lesson
    // from being stored.
    ws.vocab.forEach { runCatching { Vault.upsert("vocab", it.id, it.expr, it.reading, it.hv, it.meaning, effLevel) } }
    ws.kanji.forEach { runCatching { Vault.upsert("kanji", it.ch, it.ch, null, it.hv, it.meaning, effLevel) } }
    ws.grammar.forEach { runCatching { Vault.upsert("grammar", it.id, it.pattern, it.reading, null, it.meaning, effLevel) } }
    // Record the item keys of THIS lesson.
    LessonItems.record(effCourse, lessonNo.intValue,
      (ws.vocab.map { "vocab:${it.id}" } + ws.kanji.map { "kanji:${it.ch}" } +
       ws.grammar.map { "grammar:${it.id}" }))
    // Examples are stored before any fetch runs, so ensureExtras finds them present and does not
    // replace them with search results.
    ws.vocab.forEach { if (it.exJa.isNotEmpty()) exampleCache["vocab:${it.id}"] = it.exJa to it.exVi }
    // A kanji example is its first related word with the reading in fullwidth brackets, the same
    // bracket speakCurrent cuts at before speaking.
    ws.kanji.forEach { d -> d.relatedWords?.firstOrNull()?.let { r ->
      exampleCache["kanji:${d.ch}"] = "${r.expression}\uff08${r.reading}\uff09" to r.meaning } }
    // Cards are built fresh with a due time of now, in seconds, instead of being read back from
    // the Vault.
    val nowS = System.currentTimeMillis() / 1000.0
    val items = ws.vocab.map { VaultItemState("vocab", it.id, it.expr, it.reading, it.hv, it.meaning, effLevel, dueUnix = nowS) } +
      ws.kanji.map { VaultItemState("kanji", it.ch, it.ch, null, it.hv, it.meaning, effLevel, dueUnix = nowS) } +
      ws.grammar.map { VaultItemState("grammar", it.id, it.pattern, it.reading, null, it.meaning, effLevel, dueUnix = nowS) }
    // The kind filter runs after building, e.g. KANJI keeps only the lesson's kanji.
    return items.filter { kind.value.matches(it.itemType) }
  }
  // Up to 200 due items are asked for, then filtered again by matches, since ALL sends no item
  // type.
  val due = Vault.due(levelFilter.value, kind.value.itemType, 200).filter { kind.value.matches(it.itemType) }
  // Due cards win; they are shuffled so each session has a new order.
  if (due.isNotEmpty()) return due.shuffled()
  // Free-drill fallback: any Vault items matching the kind (random).
  return Vault.all().filter {
    (levelFilter.value == null || it.level == levelFilter.value) && kind.value.matches(it.itemType)
  }.shuffled().take(60)
}

// Nạp ảnh + ví dụ mỗi mục. Kanji: ảnh (/assets/kanji/X.png) + từ liên quan đầu tiên.
// Both caches are keyed by the card's cacheKey ("loại:khóa"), which the card reads back.
private suspend fun ensureExtras(
    imageCache: MutableMap<String, String>, exampleCache: MutableMap<String, Pair<String, String>>, item: VaultItemState,
) {
        // Returns early only when both the image and the example are already cached.
        if (imageCache[item.cacheKey] != null && exampleCache["${item.itemType}:${item.itemKey}"] != null) return
        // Kanji images come from a path built from the character itself; no network call is needed
        // for them.
        if (item.itemType == "kanji") {
            if (imageCache[item.cacheKey] == null) imageCache[item.cacheKey] = "/assets/kanji/${item.termDisplay}.png"
            if (exampleCache["${item.itemType}:${item.itemKey}"] == null)
                runCatching {
                    // Only an exact character match among up to 5 results counts; a failed search
                    // or no related word leaves the example empty for a later try.
                    val known = NoryokudoApi.searchKanji(item.termDisplay, limit = 5)
                        .firstOrNull { it.ch == item.termDisplay }
                    known?.relatedWords?.firstOrNull()?.let {
                        "${it.expression}（${it.reading}）" to it.meaning
                    }
                }.getOrNull()?.let { exampleCache["${item.itemType}:${item.itemKey}"] = it }
            // Kanji never go through the vocabulary lookup below.
            return
        }
        // Grammar and other types get no extras.
        if (item.itemType != "vocab") return
        // The match may be on expression or on reading; a failed request or no match ends the call
        // with nothing cached.
        val vocab = runCatching {
            NoryokudoApi.searchVocab(item.termDisplay, limit = 5, withExamples = true)
                .firstOrNull { it.expression == item.termDisplay || it.reading == item.termDisplay }
        }.getOrNull() ?: return
        // Only the first image URL is kept, and an existing entry is not overwritten.
        if (imageCache[item.cacheKey] == null) vocab.imageUrls.firstOrNull()?.let { imageCache[item.cacheKey] = it }
        // An existing example, such as one from buildDeck, is kept; an empty search example is not
        // stored.
        if (exampleCache["${item.itemType}:${item.itemKey}"] == null && vocab.exJa.isNotEmpty())
            exampleCache["${item.itemType}:${item.itemKey}"] = vocab.exJa to vocab.exVi
}

// Đọc từ của thẻ hiện tại, rồi câu ví dụ (bỏ phần trong ngoặc), trừ khi đang tắt tiếng.
private fun speakCurrent(
    exampleCache: Map<String, Pair<String, String>>, deck: MutableState<List<VaultItemState>?>,
    idx: MutableIntState, muted: MutableState<Boolean>,
) {
        // No card or a muted session means no speech.
        val c = deck.value?.getOrNull(idx.intValue) ?: return
        if (muted.value) return
        // The reading is preferred for speech and the displayed term is used only when there is no
        // reading.
        val word = if (c.reading.isNullOrEmpty()) c.termDisplay else c.reading
        // The example is skipped when it just repeats the term, and cut at the first fullwidth
        // bracket, so "word（reading）" speaks only the word.
        val ex = exampleCache["${c.itemType}:${c.itemKey}"]?.first
            ?.takeIf { it.isNotEmpty() && it != c.termDisplay }
            ?.substringBefore("（")
        // listOfNotNull drops a missing example, so only the word is spoken.
        JaTts.speakSequence(listOfNotNull(word, ex))
}

/** Stops playback when the screen leaves composition. */
private class RapidTtsDisposable : DisposableEffectResult {
    /**
     * Runs when the screen leaves composition, so speech never goes on over another screen.
     */
    override fun dispose() { JaTts.stop() }
}

/** Removes the lifecycle observer on disposal. */
private class RapidLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Removing the same observer instance that was added is what detaches it from the lifecycle.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

// Body of the lesson picker: a loading card while the list is null, an empty state when it has
// no lessons, otherwise "Toàn bộ bài" and a scrollable list of selectable lessons.
@Composable
private fun LessonPickerBody(
    pickerLessons: MutableState<List<CourseLessonDTO>?>,
    lessonPicker: MutableState<Boolean>,
    lessonNo: MutableIntState,
    lessonLabel: MutableState<String?>,
) {
    // Reading the state during composition makes this body recompose when the load finishes.
    val loaded: List<CourseLessonDTO>? = readPickerLessons(pickerLessons)
    when {
        loaded == null ->
            LoadingCard()
        loaded.isEmpty() ->
            EmptyState("book.closed", "Cấp này chưa có bài học.")
        else -> Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // "Toàn bộ" resets the scope.
            listOf(-1 to "Toàn bộ bài").forEach { (no, name) ->
                Text(name, color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp,
                    fontWeight = if (lessonNo.intValue == no) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(NKRadius.button))
                        .clickable { lessonNo.intValue = -1; lessonLabel.value = null; lessonPicker.value = false }
                        .padding(horizontal = 12.dp, vertical = 11.dp))
            }
            // Each row selects its lesson; the bold weight marks the lesson already active.
            loaded.forEach { item ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(NKRadius.button))
                        .clickable { selectLesson(item, lessonPicker, lessonNo, lessonLabel) }
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Review blocks get their number in Vermillion to stand apart from plain
                    // lessons.
                    Text(
                        "${item.lessonNo}",
                        fontWeight = FontWeight.Bold,
                        color = if (item.isReviewBlock) Vermillion else MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.width(32.dp),
                    )
                    Column {
                        // Review blocks get a fixed title in place of the lesson title.
                        Text(
                            if (item.isReviewBlock) "Ôn tập khối" else "Bài ${item.lessonNo} · ${item.title}",
                            fontSize = 14.sp,
                            fontWeight = if (lessonNo.intValue == item.lessonNo) FontWeight.Bold else FontWeight.Medium,
                            maxLines = 2, overflow = TextOverflow.Ellipsis,
                        )
                        // Counts come from the lesson data and are shown as given.
                        Text(
                            "${item.vocabCount} từ · ${item.kanjiCount} kanji · ${item.grammarCount} ngữ pháp",
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Closes the lesson picker and selects [lesson]; review blocks are labelled "Khối", plain lessons "Bài".
 */
private fun selectLesson(
    lesson: CourseLessonDTO,
    showLessonPicker: MutableState<Boolean>,
    selectedLessonNo: MutableIntState,
    selectedLessonLabel: MutableState<String?>,
) {
    // Closes the dialog before the writes; changing the lesson number is what rebuilds the deck.
    showLessonPicker.value = false
    selectedLessonNo.intValue = lesson.lessonNo
    selectedLessonLabel.value =
        if (lesson.isReviewBlock) "Khối ${lesson.lessonNo}" else "Bài ${lesson.lessonNo}"
}

@Composable
private fun LessonPickerCancelButton(showLessonPicker: MutableState<Boolean>) {
    // Only closes the dialog; the active lesson stays as it was.
    TextButton(onClick = { showLessonPicker.value = false }) { Text("Đóng", color = DeepBlue) }
}

/**
 * Writes a deck-effect key, so a new level rebuilds the deck and reloads an open picker.
 */
private fun selectLevel(
    lv: String?,
    levelFilter: MutableState<String?>,
) {
    levelFilter.value = lv
}

/**
 * Writes a deck-effect key, so a new kind rebuilds the deck.
 */
private fun selectKind(
    k: RapidKind,
    kind: MutableState<RapidKind>,
) {
    kind.value = k
}

/**
 * Only the list size is used, so the list may be of any type; the end flag is set only in the
 * paused branch.
 */
private fun onCardTap(
    d: List<*>,
    flipped: MutableState<Boolean>,
    playing: MutableState<Boolean>,
    elapsed: MutableLongState,
    idx: MutableIntState,
    loopInfinite: MutableState<Boolean>,
    finishedSession: MutableState<Boolean>,
) {
    // The first tap always reveals the answer, whether playing or paused.
    if (!flipped.value) {
        // Step 1: reveal answer.
        flipped.value = true
    } else if (!playing.value) {
        // Step 2: advance to next card.
        elapsed.longValue = 0L
        // Only when paused does a tap on the back side move on; while playing, the timer moves on
        // instead.
        if (idx.intValue < d.size - 1) {
            idx.intValue = idx.intValue + 1
        } else if (loopInfinite.value) {
            idx.intValue = 0
        } else {
            // At the end with loop off, the end screen appears; playing is already false in this
            // branch.
            finishedSession.value = true
        }
    }
}

/**
 * Advances to the next card in the queue, wrapping back to the start once it
 * reaches the end. Resets the auto-advance timer and the flip state.
 */
private fun nextCard(
    d: List<VaultItemState>, elapsed: MutableLongState,
    flipped: MutableState<Boolean>, idx: MutableIntState,
) {
    // A one-card deck keeps index 0, so the card effect does not run again and the card is not
    // spoken again.
    elapsed.longValue = 0L; flipped.value = false
    idx.intValue = if (idx.intValue < d.size - 1) idx.intValue + 1 else 0
}

/**
 * Applies a new auto-advance interval (in seconds): updates the interval state,
 * persists it, and restarts the elapsed counter from zero.
 */
private fun setSpeed(
    s: Float, intervalSec: MutableFloatState, elapsed: MutableLongState,
) {
    // The new interval changes intervalMs, a key of the timer effect, so the loop restarts with a
    // fresh clock reading.
    intervalSec.floatValue = s; Prefs.setRapidInterval(s); elapsed.longValue = 0L
}

// ── Small shared-looking pieces only this screen uses ──

// A card with a spinner, shown while a list loads.
@Composable
private fun LoadingCard() {
    // A full-width card with the spinner, so the dialog keeps a visible body while the list loads.
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(NKRadius.card)) {
        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = Vermillion)
        }
    }
}

// A centred note for an empty list; [icon] names the picture ("book…" shows the books icon).
@Composable
private fun EmptyState(icon: String, text: String) {
    Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Only names starting with "book" draw an icon; for any other name only the spacer and
        // text remain.
        if (icon.startsWith("book")) Icon(NkIcons.books, null, Modifier.size(28.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(8.dp))
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}

// A fixed-height image slot: the same painter covers loading, error and no image, so the slot
// keeps its size whatever the outcome. [url] may be a relative asset path.
@Composable
private fun RapidImageSlot(url: String?, height: Dp) {
    // One painter serves placeholder, error and fallback, so the slot looks the same until an
    // image loads.
    val ph = nkImagePainter()
    AsyncImage(
        model = NoryokudoApi.imageUrl(url),
        contentDescription = null,
        modifier = Modifier.fillMaxWidth().height(height),
        placeholder = ph, error = ph, fallback = ph,
        contentScale = ContentScale.Fit,
    )
}

// Inline content that furigana text is drawn with; Text reads it through `inlineContent`.
private val LocalInlineContent = staticCompositionLocalOf { emptyMap<String, InlineTextContent>() }

// A kanji run followed by its kana reading in parentheses, e.g. "学校（がっこう）".
private val FURIGANA = Regex("([\\u3400-\\u9FFF々〆]+)[（(]([\\u3040-\\u30FFー]+)[）)]")

/** Turns each "漢字（かな）" into one inline slot, its kanji and reading joined by "|". */
private fun annotatedJaFurigana(ja: String): AnnotatedString = buildAnnotatedString {
    // A cursor over the plain text between matches, so the text around each bracketed run is kept
    // in order.
    var at = 0
    FURIGANA.findAll(ja).forEach { m ->
        append(ja.substring(at, m.range.first))
        // The regex allows no "|" in either group, so the pair can be split safely at "|" later.
        val (kanji, kana) = m.destructured
        // The slot is as wide as the kanji, or as half the kana when the reading is longer.
        appendInlineContent("furigana:${maxOf(kanji.length, (kana.length + 1) / 2).coerceAtMost(FURIGANA_MAX)}", "$kanji|$kana")
        // The cursor moves past the closing bracket, so the bracket and the reading are not added
        // again as plain text.
        at = m.range.last + 1
    }
    // The tail after the last match, or the whole string when nothing matched.
    append(ja.substring(at))
}

/**
 * Must equal the largest slot width that furiganaInlineContent makes, since slot keys are built
 * from 1 up to this value.
 */
private const val FURIGANA_MAX = 12

/** Slots drawing the reading small above its kanji; readings found in [onyomi] (kanji → on'yomi) are tinted. */
private fun furiganaInlineContent(onyomi: Map<String, String>): Map<String, InlineTextContent> =
    (1..FURIGANA_MAX).associate { n ->
        "furigana:$n" to InlineTextContent(Placeholder(n.em, 1.7.em, PlaceholderVerticalAlign.TextBottom)) { alt ->
            val kanji = alt.substringBefore("|")
            // Each slot is n em wide and 1.7 em tall, so the small reading fits above its kanji
            // and sits on the text baseline.
            val kana = alt.substringAfter("|")
            // Bottom alignment keeps the kanji on the line with the reading just above it.
            Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Bottom) {
                // A reading is tinted only when it equals the on'yomi given for that exact kanji
                // run.
                Text(kana, fontSize = 9.sp, lineHeight = 10.sp, maxLines = 1, softWrap = false,
                    color = if (onyomi[kanji] == kana) Vermillion else MaterialTheme.colorScheme.onSurfaceVariant)
                // No wrapping, so a kanji run that is wider than its slot stays on one line.
                Text(kanji, fontSize = 18.sp, lineHeight = 20.sp, fontWeight = FontWeight.Medium, maxLines = 1, softWrap = false)
            }
        }
    }

/**
 * Returns the current list, or null while it is still loading.
 */
private fun readPickerLessons(pickerLessons: MutableState<List<CourseLessonDTO>?>) =
    pickerLessons.value
