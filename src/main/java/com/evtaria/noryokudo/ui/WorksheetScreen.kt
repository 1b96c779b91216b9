/*
 * Shows a paged kanji handwriting worksheet for the user's level and exports the whole list as a
 * shared A4 PDF. WorksheetScreen loads the kanji once VIP access is confirmed, keeps the current
 * page in local state and draws one WorksheetRow per kanji. Each row holds eight MiGridCell boxes.
 * The export button runs exportWorksheet, which raises the shared exporting flag while exportPdf
 * renders every page with android.graphics.pdf, writes the file to the cache directory and opens a
 * share chooser. The on-screen grid and the PDF are drawn separately, so layout changes must be
 * made in both places.
 */
package com.evtaria.noryokudo.ui

import android.content.Context
import android.content.Intent
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.KanjiDTO
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.VipGate
import com.evtaria.noryokudo.core.vipActive
import com.evtaria.noryokudo.ui.theme.NKRadius
import com.evtaria.noryokudo.ui.theme.Vermillion
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Kanji writing worksheet: Mi-grid practice cells per kanji, exportable as PDF (VIP). */
@Composable
fun WorksheetScreen(vm: AppViewModel, onNeedPro: () -> Unit = {}) {
    val user by vm.user.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means still loading. The list stays non-null after a successful load, even when it is
    // empty.
    var kanjis by remember { mutableStateOf<List<KanjiDTO>?>(null) }
    var failed by remember { mutableStateOf(false) }
    var page by remember { mutableIntStateOf(0) }
    // This is kept as a MutableState object rather than a delegated var, so that exportWorksheet
    // can flip it from the coroutine and recompose the button label and its enabled state.
    val exporting = remember { mutableStateOf(false) }
    // True when the "worksheet" section is gated and the user has no active VIP. A null user
    // counts as not VIP.
    val locked = VipGate.isSectionLocked("worksheet", user?.vipActive == true)

    // Keyed on locked, so the fetch runs when the screen opens unlocked or when the user becomes
    // VIP, and it is skipped while locked.
    LaunchedEffect(locked) {
        if (locked) return@LaunchedEffect
        failed = false
        // Fall back to kanji of any level when the current level has none.
        val current = runCatching { NoryokudoApi.searchKanji(level = vm.level, limit = 50) }
        // Only a failure of the level query sets failed. A failed fallback query quietly gives an
        // empty list, which shows no rows and disables export.
        if (current.isSuccess) {
            kanjis = current.getOrNull().orEmpty().ifEmpty {
                runCatching { NoryokudoApi.searchKanji(limit = 50) }.getOrDefault(emptyList())
            }
        } else failed = true
    }

    Column(
        Modifier.fillMaxSize().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(16.dp))
        Text("Bài tập", fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))

        // The branches are checked in order: the lock wins over an error, and an error wins over
        // the loading spinner.
        when {
            locked -> {
                LockedCard(
                    section = "Phiếu luyện viết kanji A4",
                    level = "VIP",
                    onUpgrade = onNeedPro,
                )
            }
            failed -> Text(
                "Không tải được kanji — kiểm tra server.",
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp,
            )
            kanjis == null -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(color = Vermillion) }
            else -> {
                // The when has already ruled out null here, so the non-null assertion cannot fail.
                val all = kanjis!!
                val perPage = 5
                // This is ceiling division with a floor of one page. For example, 12 kanji gives
                // (12 + 4) / 5 = 3 pages, and an empty list still shows "1/1".
                val totalPages = maxOf(1, (all.size + perPage - 1) / perPage)
                // drop followed by take tolerates a short last page. On page index 2 of 12 kanji,
                // drop(10).take(5) yields 2 items.
                val pageSlice = all.drop(page * perPage).take(perPage)
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("Phiếu luyện viết ${vm.level}", fontWeight = FontWeight.SemiBold)
                        Text(
                            "5 chữ/trang · ${all.size} chữ · lưới Mễ tự cách",
                            fontSize = 11.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // Page navigation
                    val canPrev = page > 0
                    // Each arrow is disabled at its bound, so page stays within 0 until totalPages
                    // - 1 through these taps.
                    Icon(NkIcons.prev, "Trang trước",
                        Modifier.clickable(enabled = canPrev) { page-- }.padding(8.dp).size(20.dp),
                        tint = if (canPrev) Vermillion else MaterialTheme.colorScheme.onSurfaceVariant)
                    Text("${page + 1}/$totalPages", fontSize = 13.sp)
                    val canNext = page + 1 < totalPages
                    Icon(NkIcons.next, "Trang sau",
                        Modifier.clickable(enabled = canNext) { page++ }.padding(8.dp).size(20.dp),
                        tint = if (canNext) Vermillion else MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Spacer(Modifier.height(10.dp))
                // The export always covers the whole list, not just the visible page. The launch
                // is tied to the composition scope, so leaving the screen cancels an export that
                // is still running.
                Button(
                    onClick = {
                        scope.launch { exportWorksheet(exporting, context, all, vm) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !exporting.value && all.isNotEmpty(),
                    colors = ButtonDefaults.buttonColors(containerColor = Vermillion),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(NkIcons.print, null, Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(if (exporting.value) "Đang xuất…" else "Xuất PDF")
                    }
                }
                Spacer(Modifier.height(12.dp))

                // Only the rows of the current page scroll. The header and the export button above
                // them stay fixed.
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    for (k in pageSlice) {
                        WorksheetRow(k)
                        Spacer(Modifier.height(10.dp))
                    }
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}

/**
 * Draws one card per kanji, with the character and its readings above a strip of eight equal-width
 * practice cells. The Hán-Việt line is hidden when empty, and the On/Kun line appears if either
 * reading is present.
 */
@Composable
private fun WorksheetRow(k: KanjiDTO) {
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(NKRadius.card),
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(k.ch, fontSize = 34.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(12.dp))
                Column {
                    if (k.hv.isNotEmpty()) {
                        Text("Hán-Việt ${k.hv}", color = Vermillion, fontSize = 12.sp)
                    }
                    if (k.on.isNotEmpty() || k.kun.isNotEmpty()) {
                        Text(
                            "On ${k.on} · Kun ${k.kun}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 11.sp,
                        )
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The first three cells (i = 0, 1, 2) show a faint tracing copy of the kanji, and
                // the remaining five are left for free writing.
                repeat(8) { i ->
                    MiGridCell(k.ch, ghost = i < 3, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Draws a practice square 52 dp tall whose width comes from the caller's weight. The canvas draws
 * the border, then dashed vertical and horizontal midlines and both diagonals, with the character
 * layered centred on top.
 */
@Composable
private fun MiGridCell(ch: String, ghost: Boolean, modifier: Modifier = Modifier) {
    Box(
        modifier.height(52.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The grid lines use Vermillion at 35% opacity, so they stay lighter than the written
        // strokes.
        val stroke = Vermillion.copy(alpha = 0.35f)
        Canvas(Modifier.fillMaxSize()) {
            // This is a 6 px dash followed by a 6 px gap, starting at phase 0. The PDF grid uses
            // the same pattern.
            val dash = PathEffect.dashPathEffect(floatArrayOf(6f, 6f), 0f)
            drawRect(stroke, style = Stroke(width = 1.5.dp.toPx()))
            val w = size.width
            val h = size.height
            drawLine(stroke, Offset(w / 2f, 0f), Offset(w / 2f, h), pathEffect = dash)
            drawLine(stroke, Offset(0f, h / 2f), Offset(w, h / 2f), pathEffect = dash)
            drawLine(stroke, Offset.Zero, Offset(w, h), pathEffect = dash)
            drawLine(stroke, Offset(w, 0f), Offset(0f, h), pathEffect = dash)
        }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Non-ghost cells still lay out the character but give it a transparent colour, so
            // every cell draws the same text and only the tracing cells show it.
            Text(
                ch,
                fontSize = 24.sp,
                fontWeight = FontWeight.Medium,
                color = if (ghost) Vermillion.copy(alpha = 0.18f) else Color.Transparent,
            )
        }
    }
}

/** Exports the worksheet for the current level as a PDF; failures are ignored. */
private suspend fun exportWorksheet(
    exporting: MutableState<Boolean>,
    context: Context,
    list: List<KanjiDTO>,
    vm: AppViewModel,
) {
    // The flag is set before the work starts and reset afterwards, and the button stays disabled
    // while it is set. Because runCatching absorbs any exception from rendering, writing or
    // sharing, the reset runs after a failure too.
    exporting.value = true
    runCatching { exportPdf(context, list, vm.level) }
    exporting.value = false
}

/** Renders an A4 PDF of Mi-grid practice rows (paged, 5 kanji/page) and shares it. */
private suspend fun exportPdf(
    context: Context,
    kanjis: List<KanjiDTO>,
    level: String,
) {
    withContext(Dispatchers.IO) {
        val pdf = PdfDocument()
        // The page size is in PostScript points, where 595 × 842 is A4. Everything below is laid
        // out in these units.
        val width = 595 // A4 @ 72dpi
        val height = 842
        val perPage = 5
        // chunked(5) matches the screen's five per page. For example, 12 kanji give pages of 5, 5
        // and 2, and an empty list produces no pages.
        val pages = kanjis.chunked(perPage)
        val ink = Paint().apply {
            color = android.graphics.Color.rgb(43, 38, 30)
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
        }
        val red = Paint().apply {
            color = android.graphics.Color.rgb(192, 57, 43)
            style = Paint.Style.STROKE
            strokeWidth = 1.2f
            isAntiAlias = true
        }
        // Paint(red) copies the stroke colour, width and anti-aliasing of red at this point.
        // Setting the dash pattern and alpha 90 afterwards does not change red.
        val dash = Paint(red).apply {
            pathEffect = DashPathEffect(floatArrayOf(6f, 6f), 0f)
            alpha = 90
        }
        // PdfDocument page numbers start at 1, hence pageIndex + 1. Each page must be finished
        // before the next startPage.
        pages.forEachIndexed { pageIndex, pageKanjis ->
            val info = PdfDocument.PageInfo.Builder(width, height, pageIndex + 1).create()
            val page = pdf.startPage(info)
            val canvas = page.canvas
            ink.textSize = 22f
            canvas.drawText(
                "漢字練習帳 · $level · trang ${pageIndex + 1}/${pages.size}",
                width / 2f, 50f, ink
            )
            // Each kanji takes a 145 pt band starting at y = 90. The fifth row (i = 4) starts at
            // 670, and its cells end at 670 + 52 + 52 = 774, inside the 842 pt height.
            pageKanjis.forEachIndexed { i, k ->
                val top = 90f + i * 145f
                // The ink text size and alignment are changed for each element, so each drawText
                // sets what it needs first. The alignment goes back to CENTER before the cells are
                // drawn.
                ink.textSize = 54f
                canvas.drawText(k.ch, 60f, top + 66f, ink)
                ink.textSize = 14f
                ink.textAlign = Paint.Align.LEFT
                canvas.drawText("Hán-Việt ${k.hv}  On ${k.on}  Kun ${k.kun}", 105f, top + 40f, ink)
                ink.textAlign = Paint.Align.CENTER
                // 8 Mi-cells: 3 trace then 5 blank
                repeat(8) { col ->
                    val left = 105f + col * 58f
                    // Cells are 52 pt wide on a 58 pt stride, which leaves a 6 pt gap. The last
                    // cell (col 7) starts at 105 + 406 = 511 and ends at 563, within the 595 pt
                    // width.
                    val size = 52f
                    val cTop = top + 52f
                    val cell = RectF(left, cTop, left + size, cTop + size)
                    // The red paint's alpha is set again for every cell before the border is
                    // drawn.
                    red.alpha = 120
                    canvas.drawRect(cell, red)
                    // cross hairs and diagonals (dashed)
                    canvas.drawLine(left + size / 2, cTop, left + size / 2, cTop + size, dash)
                    canvas.drawLine(left, cTop + size / 2, left + size, cTop + size / 2, dash)
                    canvas.drawLine(left, cTop, left + size, cTop + size, dash)
                    canvas.drawLine(left + size, cTop, left, cTop + size, dash)
                    // As on screen, only columns 0 to 2 get the traced character. Its baseline
                    // sits 14 pt above the cell's bottom edge.
                    if (col < 3) {
                        ink.textSize = 32f
                        ink.alpha = 45
                        ink.color = android.graphics.Color.rgb(192, 57, 43)
                        canvas.drawText(k.ch, left + size / 2, cTop + size - 14f, ink)
                        ink.alpha = 255
                        ink.color = android.graphics.Color.rgb(43, 38, 30)
                    }
                }
            }
            // The page must be finished before writeTo. Pages left open are not written out.
            pdf.finishPage(page)
        }

        val dir = File(context.cacheDir, "worksheets").apply { mkdirs() }
        // The name depends only on the level, so exporting the same level again overwrites the
        // earlier file in the cache.
        val file = File(dir, "kanji-worksheet-$level.pdf")
        // The document is closed only after `writeTo` (pages cannot be written after `close`), and
        // also when opening or writing the file fails.
        try { FileOutputStream(file).use { pdf.writeTo(it) } } finally { pdf.close() }

        // getUriForFile needs a provider registered under the authority packageName +
        // ".fileprovider" whose configured paths include this cache subfolder, and it throws
        // otherwise. That exception is then absorbed by exportWorksheet.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The read-URI grant flag lets the chosen app open the cached PDF through the content URI
        // without storage permission.
        context.startActivity(Intent.createChooser(send, "Chia sẻ phiếu luyện viết"))
    }
}
