/*
 * Plays a lesson's vocabulary one card at a time. It speaks each word, and optionally its Japanese
 * example, through JaTts, then moves to the next card. With sound, the move comes after the spoken
 * sequence ends plus a pause; when muted or when speech is unavailable, it comes on a 500 ms
 * clock. Remembered Compose state is shared by the local speakCurrent and advance functions, two
 * DisposableEffects, one LaunchedEffect and the click handlers. While playing, speakCurrent starts
 * speech, JaTts.onSequenceEnd launches gapJob, and gapJob calls advance, which calls speakCurrent
 * again, forming the auto-play loop.
 */
package com.evtaria.noryokudo.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.evtaria.noryokudo.core.JaTts
import com.evtaria.noryokudo.core.LessonVocabItemDTO
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.Prefs
import com.evtaria.noryokudo.ui.theme.NKRadius
import com.evtaria.noryokudo.ui.theme.Vermillion
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Lesson Focus Player — card lớn, tự phát từng từ vựng (giọng Nhật), nút prev / play-pause /
 * next, toggle lặp lại / đọc ví dụ / tắt tiếng, chọn tốc độ, progress n/N.
 */
@Composable
fun LessonFocusScreen(
    vocab: List<LessonVocabItemDTO>,
    title: String,
    onBack: () -> Unit,
) {
    // Position of the shown card in vocab; with an empty vocab no index is valid, so reads go
    // through getOrNull.
    var index by remember { mutableIntStateOf(0) }
    var playing by remember { mutableStateOf(false) }
    // Set only by advance past the last card; it swaps the card for the completion view, and each
    // control that restarts playback clears it.
    var finished by remember { mutableStateOf(false) }
    var loop by remember { mutableStateOf(false) }
    var readExample by remember { mutableStateOf(true) }
    // Khi tắt tiếng: vòng bên dưới tự chuyển thẻ mỗi [silentPaceMs].
    var muted by remember { mutableStateOf(false) }
    // Milliseconds counted by the silent loop toward silentPaceMs; advance, prev, play, unmute and
    // a pace change reset it to 0 so each card gets a full interval.
    var silentElapsed by remember { mutableLongStateOf(0L) }
    val scope = rememberCoroutineScope()
    // The advance waiting out the gap after a spoken sequence; speakCurrent cancels it.
    var gapJob by remember { mutableStateOf<Job?>(null) }
    // Tốc độ phát, đọc từ Prefs.focusPace khi vào màn.
    // 0 Nhanh = 2500ms câm / 500ms nghỉ; 1 Chuẩn = 5000 / 2000; 2 Chậm = 9000 / 4000.
    var pace by remember { mutableIntStateOf(Prefs.focusPace.value.toInt()) }
    // One pace index picks both timings from parallel lists, so pace 1 gives silentPaceMs 5000 and
    // speechGapMs 2000; both are recomputed on each recomposition.
    val silentPaceMs: Long = listOf(2500L, 5000L, 9000L)[pace]
    val speechGapMs: Long = listOf(500L, 2000L, 4000L)[pace]
    // Null when vocab is empty; the card then shows only its header row.
    val card = vocab.getOrNull(index)

    // Cancels a pending gap advance, so next, prev or the card pressed during the gap skips no card.
    // Then does nothing when index is out of range (for example with an empty vocab) or when muted.
    // Reading is preferred over expr, and "・" becomes a space, so "a・b" is spoken as "a b".
    fun speakCurrent() {
        gapJob?.cancel()
        val c = vocab.getOrNull(index) ?: return
        if (muted) return
        val word = c.reading.ifEmpty { c.expr }.replace("・", " ")
        // Đọc từ, rồi câu ví dụ tiếng Nhật nếu bật "Đọc ví dụ".
        val seq = mutableListOf(word)
        if (readExample && c.exJa.isNotEmpty()) {
            seq.add(c.exJa)
        }
        // The word always comes first, so the sequence has two entries when readExample is on and
        // exJa is non-empty, otherwise one.
        JaTts.speakSequence(seq)
    }

    // Moves to the next card, wraps to 0 only when loop and playing are both on, and otherwise
    // ends the lesson. With 3 cards at index 2 and loop off, it sets finished, clears playing and
    // stops speech; with loop on while playing, it returns to index 0 and speaks.
    fun advance() {
        silentElapsed = 0L
        if (index + 1 < vocab.size) {
            index += 1
            // Speech starts only while playing, so a manual next while paused changes the card
            // silently.
            if (playing) speakCurrent()
        } else if (loop && playing) {
            index = 0
            speakCurrent()
        } else {
            finished = true
            playing = false
            JaTts.stop()
        }
    }

    // onSequenceEnd bắn khi cả chuỗi phát xong; chờ `speechGapMs` rồi chuyển thẻ.
    // Dùng `advance()` chung với nút next ở UI để tránh lặp logic.
    DisposableEffect(playing, index) {
        // The callback is reassigned each time playing or index changes, and the launched job
        // delays by the speechGapMs captured when the effect last ran.
        JaTts.onSequenceEnd = {
            // Chờ khoảng nghỉ sau khi đọc rồi sang từ kế.
            gapJob = scope.launch {
                delay(speechGapMs)
                // Kiểm tra lại trạng thái sau delay (người dùng có thể đã dừng trong lúc chờ).
                if (!playing || muted) return@launch
                advance()
            }
        }
        // Không cần dọn dẹp gì khi dispose.
        // Used when the effect set nothing up, so disposal does nothing.
        onDispose { }
    }

    // Gỡ callback kết thúc chuỗi và dừng TTS khi dispose.
    DisposableEffect(Unit) {
        // Runs only when the screen leaves composition, since the Unit key never changes; clearing
        // the callback means no gap job is launched afterwards.
        onDispose {
            JaTts.onSequenceEnd = null
            JaTts.stop()
        }
    }

    // Khi tắt tiếng hoặc không phát được tiếng (JaTts.canSpeak=false): tự chuyển thẻ theo nhịp đồng hồ.
    LaunchedEffect(playing, muted, finished, JaTts.canSpeak, pace) {
        // Runs only while playing, unfinished, and either muted or JaTts.canSpeak is false, and
        // restarts whenever a key changes. At pace 1 the counter reaches 5000 after ten 500 ms
        // ticks; advance then resets it and the next card starts its own count.
        if (playing && (muted || !JaTts.canSpeak) && !finished) {
            delay(500)
            while (true) {
                silentElapsed += 500
                if (silentElapsed >= silentPaceMs) {
                    advance()
                }
                // Checked after advance, which may have set finished or cleared playing at the
                // last card.
                if (!playing || (!muted && JaTts.canSpeak) || finished) break
                delay(500)
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("‹ Quay lại") }
            Spacer(Modifier.weight(1f))
            // Once finished the counter reads N/N, because index stays on the last card.
            Text("${if (finished) vocab.size else index + 1}/${vocab.size}", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = Vermillion)
        }

        if (finished) {
            Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("完", fontSize = 56.sp, color = Vermillion)
                Text("Hết bài — đã nghe ${vocab.size} mục", fontSize = 15.sp)
                Spacer(Modifier.height(16.dp))
                // Replay sets playing before speakCurrent, so the sequence-end callback keeps
                // advancing through the lesson.
                Text(
                    "Nghe lại cả bài",
                    modifier = Modifier.clickable { index = 0; finished = false; playing = true; speakCurrent() }.padding(10.dp),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Vermillion,
                )
            }
        } else {
            // Tapping the card repeats the current word without touching index or playing;
            // speakCurrent still returns early when muted.
            Card(
                modifier = Modifier.fillMaxWidth().clickable { speakCurrent() },
                shape = RoundedCornerShape(NKRadius.card),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            ) {
                Column(
                    modifier = Modifier.fillMaxSize().padding(20.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        Text("TỪ VỰNG", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Vermillion)
                        Spacer(Modifier.weight(1f))
                        Text("#${index + 1}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Spacer(Modifier.height(10.dp))
                    card?.let { v ->
                        val imgUrl = NoryokudoApi.imageUrl(v.imageUrl)
                        // The image and its spacer appear only when NoryokudoApi.imageUrl gives a
                        // non-null value; one placeholder painter covers loading, error and a null
                        // model.
                        if (imgUrl != null) {
                            val ph = nkImagePainter()
                            AsyncImage(
                                model = imgUrl, contentDescription = v.expr,
                                modifier = Modifier.size(140.dp).clip(RoundedCornerShape(NKRadius.card)),
                                placeholder = ph, error = ph, fallback = ph, contentScale = ContentScale.Crop,
                            )
                            Spacer(Modifier.height(12.dp))
                        }
                        Text(v.expr, fontSize = 40.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                        // The reading is hidden when it is empty or equal to expr, so a kana-only
                        // word is shown once.
                        if (v.reading.isNotEmpty() && v.reading != v.expr) {
                            Text(v.reading, fontSize = 17.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        Spacer(Modifier.height(10.dp))
                        HorizontalDivider()
                        Spacer(Modifier.height(10.dp))
                        Text(v.meaning, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Vermillion, textAlign = TextAlign.Center)
                        if (v.hv.isNotEmpty()) {
                            Text("Hán-Việt: ${v.hv}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        // exVi is drawn only inside this block, so a Vietnamese example without
                        // exJa is not displayed.
                        if (v.exJa.isNotEmpty()) {
                            Spacer(Modifier.height(10.dp))
                            Surface(shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                                Column(modifier = Modifier.padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                    Text(v.exJa, fontSize = 13.sp, textAlign = TextAlign.Center)
                                    if (v.exVi.isNotEmpty()) Text(v.exVi, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
                                }
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                // Disabled at index 0, so index never goes below zero; it speaks the new card only
                // while playing.
                Icon(
                    NkIcons.prev,
                    contentDescription = "Câu trước",
                    modifier = Modifier.clickable(enabled = index > 0) { index -= 1; finished = false; silentElapsed = 0; if (playing) speakCurrent() }.padding(12.dp).size(30.dp),
                    tint = if (index > 0) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Surface(
                    modifier = Modifier.size(72.dp).clickable {
                        // Turning on clears finished and the silent counter and speaks at once.
                        // Turning off stops speech, and a pending gapJob then returns without
                        // advancing because it rechecks playing after its delay.
                        playing = !playing
                        if (playing) { finished = false; silentElapsed = 0; speakCurrent() } else JaTts.stop()
                    },
                    shape = CircleShape,
                    color = Vermillion.copy(alpha = 0.14f),
                ) {
                    Icon(
                        if (playing) NkIcons.pause else NkIcons.play,
                        contentDescription = if (playing) "Tạm dừng" else "Phát",
                        modifier = Modifier.padding(20.dp).fillMaxSize(),
                        tint = Vermillion,
                    )
                }
                Icon(
                    NkIcons.next,
                    contentDescription = "Câu tiếp",
                    modifier = Modifier.clickable {
                        // Uses the same advance as the automatic path, so next on the last card
                        // finishes the lesson unless loop and playing are both set.
                        advance()
                    }.padding(12.dp).size(30.dp),
                    tint = MaterialTheme.colorScheme.onSurface,
                )
            }
            Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                OptionChip("Lặp lại bài", loop, NkIcons.repeat) { loop = !loop }
                Spacer(Modifier.width(8.dp))
                OptionChip("Đọc ví dụ", readExample, NkIcons.dialogue) { readExample = !readExample }
                Spacer(Modifier.width(8.dp))
                // This chip always passes active false, so it never takes the highlighted style;
                // the label and icon show the state instead. Muting stops speech, and the
                // LaunchedEffect keyed on muted then takes over advancing.
                OptionChip(if (muted) "Bật tiếng" else "Tắt tiếng", false, if (muted) NkIcons.mute else NkIcons.speak) {
                    muted = !muted
                    if (muted) {
                        JaTts.stop()
                    } else if (playing) {
                        // Bật lại tiếng giữa chừng → đọc lại thẻ hiện tại từ đầu.
                        silentElapsed = 0
                        speakCurrent()
                    }
                }
            }
            // Chip tốc độ Nhanh/Chuẩn/Chậm lưu Prefs.focusPace. Đổi pace → reset silentElapsed để
            // nhịp mới tính từ 0, không trôi tiếp nhịp cũ ở nửa chừng.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = NkIcons.timer,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.width(6.dp))
                listOf("Nhanh", "Chuẩn", "Chậm").forEachIndexed { i, label ->
                    OptionChip(label, pace == i, null) {
                        pace = i
                        Prefs.setFocusPace(i)
                        silentElapsed = 0
                    }
                    // Spacers go only between the three chips, after indices 0 and 1.
                    if (i < 2) Spacer(Modifier.width(8.dp))
                }
            }
        }
    }
}

/**
 * Draws a rounded toggle chip whose background, icon tint and text switch to Vermillion tones when
 * active; the icon and its spacer are skipped when icon is null, and clickable comes before
 * padding, so the padded area also takes taps.
 */
@Composable
private fun OptionChip(label: String, active: Boolean, icon: ImageVector? = null, onClick: () -> Unit) {
    Surface(shape = RoundedCornerShape(NKRadius.card), color = if (active) Vermillion.copy(alpha = 0.15f) else MaterialTheme.colorScheme.surfaceVariant) {
        Row(modifier = Modifier.clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (icon != null) {
                Icon(icon, null, modifier = Modifier.size(14.dp), tint = if (active) Vermillion else MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.width(4.dp))
            }
            Text(label, fontSize = 12.sp, color = if (active) Vermillion else MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
