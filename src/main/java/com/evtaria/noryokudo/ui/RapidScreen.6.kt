package com.evtaria.noryokudo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.Prefs
import com.evtaria.noryokudo.core.VaultItemState
import com.evtaria.noryokudo.ui.theme.Vermillion

// Card body and small helpers for the rapid-flip screen: progress, card advance and interval change.
/**
 * One card face: progress bar, item type, reading and term, a tap hint until flipped,
 * then image, Hán-Việt, meaning and the cached example once flipped.
 */
@Composable
private fun ColumnScope.RapidCard(
    c: VaultItemState,
    flipped: MutableState<Boolean>,
    playing: MutableState<Boolean>,
    muted: MutableState<Boolean>,
    elapsed: MutableLongState,
    intervalMs: Long,
    imageCache: SnapshotStateMap<String, String>,
    exampleCache: SnapshotStateMap<String, Pair<String, String>>,
    cardHeight: Float,
) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        // Progress of the auto-advance timer through the current interval.
        val progress = remember(intervalMs) { { (elapsed.longValue.toFloat() / intervalMs).coerceIn(0f, 1f) } }
        // Progress goes in as a lambda remembered per interval, so the indicator reads elapsed
        // itself. Example: 1500 ms of a 3000 ms interval shows 0.5, and values outside 0..1 are
        // clamped.
        LinearProgressIndicator(
            progress = progress,
            modifier = Modifier.fillMaxWidth().height(3.dp),
            color = Vermillion,
            trackColor = MaterialTheme.colorScheme.surfaceVariant)

        Column(Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally) {
            Row(Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top) {
                Text(c.itemType,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp)
                // The weighted spacer pushes the speaker icon to the right edge.
                Spacer(Modifier.weight(1f))
                // The icon shows only while auto-play runs with sound on.
                if (playing.value && !muted.value) {
                    Icon(NkIcons.speak, null, Modifier.size(16.dp), tint = Vermillion)
                }
            }
            Spacer(Modifier.height(6.dp))

            // The reading is skipped when it is empty or matches the term, so the same text never
            // prints twice.
            c.reading?.takeIf { it.isNotEmpty() && it != c.termDisplay }?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
            Text(c.termDisplay, fontSize = 34.sp, fontWeight = FontWeight.Bold)

            if (!flipped.value) {
                Spacer(Modifier.height(16.dp))
                // While auto-playing, the hint says a tap reveals the meaning; otherwise it offers
                // a flip.
                Text(if (playing.value) "Đang tự chạy — chạm để xem nghĩa" else "Chạm để lật thẻ",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            } else {
                // Cached example, kept only when its term differs from the card's term;
                // it also shrinks the image height.
                val example = exampleCache["${c.itemType}:${c.itemKey}"]
                    ?.takeIf { it.first.isNotEmpty() && it.first != c.termDisplay }
                // Image
                imageCache[c.itemKey]?.let { NoryokudoApi.imageUrl(it) }?.let { url ->
                    val ph = nkImagePainter()
                    Spacer(Modifier.height(8.dp))
                    // An example takes space, so the image drops to 20% of the card height instead
                    // of 30%. Example: a 600 card gives 180, clamped to 150 dp, or 120 dp with an
                    // example. Small cards never go below 64 dp.
                    val frac = if (example != null) 0.2f else 0.3f
                    // The same painter covers loading, error and a null model, so the slot keeps
                    // its size whatever the outcome.
                    AsyncImage(
                        model = url,
                        contentDescription = c.termDisplay,
                        modifier = Modifier.fillMaxWidth()
                            .height((cardHeight * frac).dp.coerceIn(64.dp, 150.dp)),
                        placeholder = ph, error = ph, fallback = ph,
                        contentScale = ContentScale.Fit,
                    )
                }
                // Hán-Việt
                c.hanViet?.takeIf { it.isNotEmpty() }?.let { hv ->
                    HintReveal(Prefs.hintHideHanViet.value, c.itemKey, "Hán-Việt đang ẩn") {
                        Text("Hán-Việt: $hv", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    }
                }
                // Meaning
                c.meaningVi?.takeIf { it.isNotEmpty() }?.let { m ->
                    Spacer(Modifier.height(8.dp))
                    HintReveal(Prefs.hintHideMeaning.value, c.itemKey, "Nghĩa đang ẩn") {
                        Text(m, fontSize = 16.sp)
                    }
                }
                // Example card
                example?.let { (term, meaning) ->
                    Spacer(Modifier.height(8.dp))
                    Text(term, fontSize = 14.sp, textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis, maxLines = 2)
                    // The example term always shows, but its meaning line is dropped when empty.
                    if (meaning.isNotEmpty())
                        Text(meaning, color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp, textAlign = TextAlign.Center,
                            overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
        }
    }
}

/**
 * Advances to the next card in the queue, wrapping back to the start once it
 * reaches the end. Resets the auto-advance timer and the flip state.
 */
private fun advanceRapidCard(
    d: List<VaultItemState>, elapsed: MutableLongState,
    flipped: MutableState<Boolean>, idx: MutableIntState,
) {
    // Reset before moving, so the next card starts unflipped and gets a full interval.
    elapsed.longValue = 0L; flipped.value = false
    // Wraps to 0 after the last card. With one card the index stays 0, and an empty list also
    // yields 0 because 0 < -1 is false. Example: size 5, index 4 becomes 0.
    idx.intValue = if (idx.intValue < d.size - 1) idx.intValue + 1 else 0
}

/**
 * Applies a new auto-advance interval (in seconds): updates the interval state,
 * persists it, and restarts the elapsed counter from zero.
 */
private fun onRapidIntervalChange(
    s: Float, intervalSec: MutableFloatState, elapsed: MutableLongState,
) {
    // Elapsed restarts at zero so the bar isn't measured against the new interval. Otherwise 4000
    // ms elapsed under a new 2 s interval would already read as full.
    intervalSec.floatValue = s; Prefs.rapidInterval = s; elapsed.longValue = 0L
}
