/*
 * Shows a dialog where the user draws a kanji with a finger, recognizes the drawing with ML Kit
 * Digital Ink using the Japanese model, and lets the user pick one of the returned characters.
 * Each drag gesture in the square box is recorded twice: as screen points in strokes for the
 * Canvas to draw, and as timestamped points in inkStrokes for the recognizer. The recognize button
 * hands inkStrokes and the busy, candidates and status states to recognize. That function
 * downloads the model if needed, runs recognition in a coroutine and writes the results back into
 * those states. Picking a candidate calls onPick and then onClose.
 */
package com.evtaria.noryokudo.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognition
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModel
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModelIdentifier
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognizerOptions
import com.google.mlkit.vision.digitalink.recognition.Ink
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.evtaria.noryokudo.ui.theme.NKRadius
import com.evtaria.noryokudo.ui.theme.Vermillion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Nhận dạng chữ VIẾT TAY bằng ML Kit Digital Ink (mô hình JA):
 * vẽ chữ Hán vào ô, nhận ra → chọn chữ.
 */
@Composable
fun KanjiHandwriteDialog(onPick: (String) -> Unit, onClose: () -> Unit) {
    // The scope is tied to the dialog's composition, so a recognition launched from it is
    // cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    val strokes = remember { mutableStateListOf<List<Offset>>() }       // nét vẽ (hiển thị)
    val inkStrokes = remember { mutableStateListOf<Ink.Stroke>() }      // ML Kit stroke
    // Holds at most ten texts after a successful recognition, and is emptied when a new
    // recognition starts or the clear button is pressed.
    val candidates = remember { mutableStateOf<List<String>>(emptyList()) }
    val status = remember { mutableStateOf("Vẽ chữ kanji vào ô — không cần đúng thứ tự nét") }
    // True from the start of a recognition until it succeeds or fails; while true the recognize
    // button is disabled and recognize returns at once.
    val busy = remember { mutableStateOf(false) }
    // Builder of the stroke currently being drawn; it is null between gestures.
    val pendingStroke = remember { mutableStateOf<Ink.Stroke.Builder?>(null) }
    val grid = MaterialTheme.colorScheme.outline
    val ink = Vermillion

    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Viết tay kanji") },
        text = {
            Column {
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(NKRadius.card))
                    .border(1.dp, grid, RoundedCornerShape(NKRadius.card))
                    .pointerInput(Unit) {
                        // Một ink context xuyên suốt (ts tăng đơn điệu qua các nét)
                        // -> addStroke để tới khi nhận dạng
                        val inkStart = System.currentTimeMillis()
                        // inkStart is read once when pointer input starts, so point times are
                        // offsets from that moment and keep rising across strokes; for example, a
                        // stroke begun 1500 ms later gets its first point at t = 1500.
                        awaitEachGesture {
                            // Each gesture starts a new stroke, and the down position becomes the
                            // first point of both a fresh Ink builder and a new one-point display
                            // list.
                            val down = awaitFirstDown()
                            val t0 = System.currentTimeMillis()
                            pendingStroke.value = Ink.Stroke.builder()
                                .addPoint(Ink.Point.create(down.position.x, down.position.y, t0 - inkStart))
                            strokes.add(listOf(down.position))
                            drag(down.id) { ch ->
                                val t = System.currentTimeMillis()
                                pendingStroke.value?.addPoint(
                                    Ink.Point.create(ch.position.x, ch.position.y, t - inkStart))
                                // Replaces the last display list with a copy that has the new
                                // point appended, so the snapshot list registers a change and the
                                // Canvas redraws.
                                strokes[strokes.size - 1] = strokes.last() + ch.position
                                // Each move is consumed so that other pointer handlers see it as
                                // already handled.
                                ch.consume()
                            }
                            // When the drag ends, the finished stroke is built and appended to
                            // inkStrokes, which also enables the recognize button.
                            pendingStroke.value?.let { inkStrokes.add(it.build()) }
                            pendingStroke.value = null
                        }
                    }) {
                    // Draws two dashed guide lines through the centre, then each stroke as
                    // round-capped segments between consecutive points; a one-point stroke from a
                    // plain tap draws no segment.
                    Canvas(Modifier.fillMaxWidth().aspectRatio(1f)) {
                        val w = size.width; val h = size.height
                        drawLine(grid, Offset(w / 2, 0f), Offset(w / 2, h), 1f,
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(14f, 14f), 0f))
                        drawLine(grid, Offset(0f, h / 2), Offset(w, h / 2), 1f,
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(14f, 14f), 0f))
                        strokes.forEach { s -> for (i in 1 until s.size)
                            drawLine(ink, s[i - 1], s[i], strokeWidth = 14f, cap = StrokeCap.Round) }
                    }
                }
                Spacer(Modifier.height(10.dp))
                Text(status.value, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                if (candidates.value.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(candidates.value) { c ->
                            TextButton(onClick = { onPick(c); onClose() }) {
                                Text(c)
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            Row(verticalAlignment = Alignment.Top) {
                // Both stroke lists are cleared together so the drawn picture and the recognizer
                // input stay in step; the candidates and hint text are reset as well.
                TextButton(onClick = {
                    strokes.clear(); inkStrokes.clear()
                    candidates.value = emptyList(); status.value = "Vẽ chữ kanji vào ô — không cần đúng thứ tự nét"
                }) { Text("Xoá") }
                Spacer(Modifier.width(4.dp))
                // The button can only start recognition when at least one stroke exists and no
                // recognition is running.
                TextButton(onClick = { recognize(inkStrokes, scope, busy, candidates, status) }, enabled = inkStrokes.isNotEmpty() && !busy.value) {
                    Text(if (busy.value) "Đang nhận…" else "Nhận dạng")
                }
                Spacer(Modifier.width(4.dp))
                TextButton(onClick = onClose) { Text("Đóng") }
            }
        }
    )
}

private fun recognize(
    inkStrokes: List<Ink.Stroke>, scope: CoroutineScope,
    busy: MutableState<Boolean>,
    candidates: MutableState<List<String>>,
    status: MutableState<String>
) {
    // Repeats the button's enabled condition, so a press with no strokes or during a running
    // recognition does nothing.
    if (inkStrokes.isEmpty() || busy.value) return
    // Old candidates are cleared before work starts, so the candidate row disappears while
    // recognizing.
    busy.value = true; candidates.value = emptyList(); status.value = "Đang nhận dạng…"
    scope.launch {
        runCatching {
            val model = DigitalInkRecognitionModel.builder(DigitalInkRecognitionModelIdentifier.JA).build()
            val mgr = RemoteModelManager.getInstance()
            // Turns the Task callbacks into a suspending call: success resumes with the value, and
            // failure throws inside runCatching, which routes it to onFailure.
            val downloaded = suspendCancellableCoroutine<Boolean> { cont ->
                mgr.isModelDownloaded(model)
                    .addOnSuccessListener { cont.resume(it) }
                    .addOnFailureListener { cont.resumeWithException(it) }
            }
            // The model is downloaded only when it is not yet on the device, with default download
            // conditions; a failed download ends in the failure branch.
            if (!downloaded) {
                status.value = "Đang tải model nhận dạng (lần đầu)…"
                suspendCancellableCoroutine<Unit> { cont ->
                    mgr.download(model, DownloadConditions.Builder().build())
                        .addOnSuccessListener { cont.resume(Unit) }
                        .addOnFailureListener { cont.resumeWithException(it) }
                }
            }
            status.value = "Đang nhận dạng…"
            val client = DigitalInkRecognition.getClient(DigitalInkRecognizerOptions.builder(model).build())
            // All recorded strokes go into one Ink in drawing order, so multi-stroke characters
            // are recognized as a whole.
            val b = Ink.builder(); inkStrokes.forEach { b.addStroke(it) }
            val inkData = b.build()
            // The client is closed once it has answered, so each press releases its recognizer.
            client.use {
                suspendCancellableCoroutine<List<String>> { cont ->
                    client.recognize(inkData)
                        .addOnSuccessListener { res -> cont.resume(res.candidates.map { it.text }) }
                        .addOnFailureListener { cont.resumeWithException(it) }
                }
            }
        }.onSuccess { list ->
            candidates.value = list.take(10)
            // Only the first ten candidates are kept; an empty result shows a hint to redraw, and
            // busy is reset in both the success and failure branches.
            status.value = if (list.isEmpty()) "Không nhận ra — vẽ rõ hơn thử lại" else "Chọn chữ đúng:"
            busy.value = false
        }.onFailure { status.value = "Nhận dạng lỗi — thử lại"; busy.value = false }
    }
}
