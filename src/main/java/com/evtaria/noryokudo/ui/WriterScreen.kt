/*
 * Kanji stroke-order practice screen: it loads the current level's kanji as chips or takes one
 * typed character, fetches that character's stroke outlines and medians through KanjiStrokeStore,
 * and draws them on a square board scaled from the 1024-unit data box. A play button steps `shown`
 * through the strokes to animate their order. Otherwise, strokes already traced are drawn in ink
 * and the rest in the edge colour. Each gesture on the board is gathered as a pixel polyline,
 * converted to data units and judged by StrokeJudge against the median of stroke `cur`. A pass
 * advances `cur`, and every new character must go through `pick`, which resets all of this state.
 */
package com.evtaria.noryokudo.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.KanjiDTO
import com.evtaria.noryokudo.core.KanjiStrokeStore
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.StrokeJudge
import com.evtaria.noryokudo.ui.theme.Edge
import com.evtaria.noryokudo.ui.theme.NKRadius
import com.evtaria.noryokudo.ui.theme.Sage
import com.evtaria.noryokudo.ui.theme.Vermillion
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Stroke data live in a 1024-unit square (y flipped at FLIP_Y); the board scales it to its width. */
private const val BOX = 1024f

/**
 * Thứ tự nét Kanji — chọn chữ của level hoặc gõ vào, xem thứ tự nét, rồi tô từng nét; mỗi nét
 * được chấm theo đường trung tâm (StrokeJudge).
 */
@Composable
fun WriterScreen(vm: AppViewModel) {
    val scope = rememberCoroutineScope()
    // Chips for the level's kanji; stays empty when the search fails, which leaves the chip row
    // blank.
    var kanji by remember { mutableStateOf<List<KanjiDTO>>(emptyList()) }
    var ch by remember { mutableStateOf("") }
    // Null both while a character is loading and after the store returned nothing for it;
    // `loading` tells the two apart.
    var data by remember { mutableStateOf<KanjiStrokeStore.KanjiStrokeData?>(null) }
    var loading by remember { mutableStateOf(false) }
    var shown by remember { mutableIntStateOf(-1) }      // strokes shown by the playback; -1 = not playing
    var cur by remember { mutableIntStateOf(0) }          // the stroke to trace next
    // Points of the gesture in progress, in board pixels (not data units); drawn as a red polyline
    // over the board.
    var pts by remember { mutableStateOf<List<Offset>>(emptyList()) }
    var verdict by remember { mutableStateOf<String?>(null) }
    // Kept so that a second tap on play, or a new pick, cancels the running playback instead of
    // letting two loops write `shown` at once.
    var play by remember { mutableStateOf<Job?>(null) }

    // Keyed on the level, so switching level reloads the chips; any failure from the search
    // becomes an empty list rather than a crash.
    LaunchedEffect(vm.level) {
        kanji = runCatching { NoryokudoApi.searchKanji(level = vm.level) }.getOrDefault(emptyList())
    }

    // Resets everything tied to the old character first: trace progress back to 0, the live trace
    // and verdict cleared, and playback stopped with `shown` back to -1. An empty string stops
    // there, so the board disappears. Otherwise the stroke data loads in the background and may
    // come back null, which shows the no-data message.
    fun pick(c: String) {
        ch = c; data = null; cur = 0; pts = emptyList(); verdict = null; play?.cancel(); shown = -1
        if (c.isEmpty()) return
        loading = true
        scope.launch { data = KanjiStrokeStore.strokes(c); loading = false }
    }

    // Local copy so `d` can be smart-cast after the null check below; the delegated `data`
    // property cannot be.
    val d = data
    // Rebuilt only when the data changes. A stroke whose path fails to convert becomes null rather
    // than being dropped, so index i still matches stroke i in the colouring and in `cur`.
    val paths = remember(d) { d?.strokeDs?.map { runCatching { KanjiStrokeStore.pathOf(it).asComposePath() }.getOrNull() }.orEmpty() }
    val ink = MaterialTheme.colorScheme.onSurface
    val edge = Edge
    val red = Vermillion

    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp).verticalScroll(rememberScrollState())) {
        Spacer(Modifier.height(16.dp))
        Text("Thứ tự nét Kanji · ${vm.level}", fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(kanji) { k -> FilterChip(selected = ch == k.ch, onClick = { pick(k.ch) }, label = { Text(k.ch, fontSize = 18.sp) }) }
        }
        // Only the last character of the trimmed input is kept, so typing a new kanji after an
        // existing one replaces it. For example, "日" plus a typed "月" gives "日月", and takeLast(1)
        // picks "月". Whitespace-only input becomes "" and clears the screen.
        OutlinedTextField(ch, { pick(it.trim().takeLast(1)) }, Modifier.fillMaxWidth().padding(top = 8.dp),
            label = { Text("Gõ một chữ Kanji") }, singleLine = true)
        // The loading message wins while a fetch runs; the no-data error appears only after the
        // fetch finished with null.
        when {
            loading -> Text("Đang tải nét chữ…", Modifier.padding(top = 12.dp), fontSize = 13.sp)
            ch.isNotEmpty() && d == null -> Text("Không có dữ liệu nét cho「$ch」", Modifier.padding(top = 12.dp),
                color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }
        // Without stroke data, nothing below is composed, including the bottom spacer.
        if (d == null) return@Column

        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("${d.strokeCount} nét · đã tô ${cur}/${d.strokeCount}", Modifier.weight(1f), fontSize = 13.sp)
            TextButton(onClick = {
                play?.cancel()
                play = scope.launch { for (i in 0..d.strokeCount) { shown = i; delay(600) }; shown = -1 }
            }) {
                Icon(NkIcons.play, null, tint = Vermillion); Text(" Xem thứ tự nét")
            }
        }
        Canvas(
            Modifier.fillMaxWidth().aspectRatio(1f)
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(NKRadius.card))
                .border(1.dp, edge, RoundedCornerShape(NKRadius.card))
                .semantics { contentDescription = "Bảng luyện viết" }
                .pointerInput(d) {
                    // Positions from every pointer change are appended to one line and consumed.
                    // `pts` is refreshed on each event so the canvas redraws the trace live, and
                    // the loop ends once no pointer is pressed.
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        val line = mutableListOf(down.position)
                        pts = line.toList()
                        do {
                            val e = awaitPointerEvent()
                            e.changes.forEach { line += it.position; it.consume() }
                            pts = line.toList()
                        } while (e.changes.any { it.pressed })
                        // Judged in data units against the median of the stroke due next.
                        val median = d.medians.getOrNull(cur) ?: return@awaitEachGesture
                        // Pixels per data unit; dividing by it maps the touch into the 1024 box.
                        // On a 512 px board s = 0.5, so a touch at x = 256 px becomes 512.
                        val s = size.width / BOX
                        val r = StrokeJudge.judge(line.map { it.x / s to it.y / s }, median)
                        // The message is built with the old `cur` before `also` increments it, so
                        // it numbers the stroke just traced. A wrong direction is reported ahead
                        // of low coverage. Coverage is shown as a truncated percent, so 0.734
                        // becomes 73%.
                        verdict = when {
                            r.ok -> "Nét ${cur + 1}: đúng ✓".also { cur++ }
                            !r.rightDirection -> "Nét ${cur + 1}: sai hướng — viết lại"
                            else -> "Nét ${cur + 1}: chưa khớp (${(r.coverage * 100).toInt()}%) — viết lại"
                        }
                        // Overrides the last stroke's success message once every stroke has
                        // passed.
                        if (cur == d.strokeCount) verdict = "Hoàn thành「$ch」!"
                        pts = emptyList()
                    }
                },
        ) {
            // Stroke paths are in data units and are scaled from the top-left corner to the board
            // width; the live trace is drawn after the scale block because it is already in
            // pixels.
            val s = size.width / BOX
            scale(s, s, pivot = Offset.Zero) {
                paths.forEachIndexed { i, p ->
                    if (p == null) return@forEachIndexed
                    // During playback, strokes before `shown` are red and the rest use the edge
                    // colour; otherwise traced strokes use ink.
                    val color = when {
                        shown >= 0 -> if (i < shown) red else edge
                        i < cur -> ink
                        else -> edge
                    }
                    drawPath(p, color)
                }
            }
            // Needs at least two points; a single tap draws nothing.
            for (i in 1 until pts.size) drawLine(red, pts[i - 1], pts[i], strokeWidth = 10f, cap = StrokeCap.Round)
        }
        // Every gesture on such a character ends unjudged at the median lookup.
        if (d.medians.isEmpty()) Text("Chữ này chưa có đường trung tâm để chấm", fontSize = 13.sp)
        verdict?.let {
            // The colour follows the verdict text: the success mark or the completion message give
            // Sage, and any other verdict is red.
            Text(it, Modifier.padding(top = 10.dp), color = if (it.contains("✓") || it.startsWith("Hoàn")) Sage else red,
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(24.dp))
    }
}
