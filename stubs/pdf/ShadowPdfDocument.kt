// Stand-in for the native half of android.graphics.pdf.PdfDocument (Skia's PDF backend), which
// Robolectric's legacy graphics lacks: a Robolectric shadow, compiled with the tests, that takes what
// the page canvases recorded (lines and text; the legacy canvas records no RectF rectangles) and
// writes it as a small PDF 1.4 file, text in the non-embedded Japanese CID font HeiseiKakuGo-W5.
package com.evtaria.noryokudo.stubs

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.Locale
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCanvas
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @RealObject private lateinit var real: PdfDocument
    private var current: PdfDocument.Page? = null
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, String>>()

    @ForType(PdfDocument::class)
    interface Direct_ { @Direct fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page }

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page =
        reflector(Direct_::class.java, real).startPage(info).also { current = it }

    companion object {
        /** The page canvas's handle: a fresh canvas's, so the legacy canvas shadow knows it. */
        @JvmStatic @Implementation
        fun nativeStartPage(doc: Long, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int): Long = Canvas().nativeCanvasWrapper
    }

    /**
     * The document handle is a fixed 1 and nativeClose frees nothing, whereas the platform
     * allocates and releases a native Skia document.
     */
    @Implementation protected fun nativeCreateDocument(): Long = 1
    @Implementation protected fun nativeClose(doc: Long) {}

    @Implementation
    protected fun nativeFinishPage(doc: Long) {
        val page = current ?: return
        val c = Shadow.extract<ShadowCanvas>(page.canvas)
        val h = page.info.pageHeight.toFloat()
        // Only the paint's red, green and blue are written, so alpha is dropped, and all text uses
        // font F1 whatever the paint's typeface; Skia's PDF output keeps both.
        fun rgb(p: Paint, op: String) = listOf(Color.red(p.color), Color.green(p.color), Color.blue(p.color))
            .joinToString(" ", postfix = " $op ") { String.format(Locale.ROOT, "%.3f", it / 255f) }
        val s = StringBuilder()
        for (i in 0 until c.linePaintHistoryCount) c.getDrawnLine(i).run {
            s.append(rgb(paint, "RG")).append("${paint.strokeWidth} w $startX ${h - startY} m $stopX ${h - stopY} l S\n")
        }
        for (i in 0 until c.textHistoryCount) c.getDrawnTextEvent(i).run {
            val w = paint.measureText(text)
            val x0 = when (paint.textAlign) { Paint.Align.CENTER -> x - w / 2; Paint.Align.RIGHT -> x - w; else -> x }
            val hex = text.map { "%04X".format(it.code) }.joinToString("")
            s.append("BT /F1 ${paint.textSize} Tf ").append(rgb(paint, "rg")).append("$x0 ${h - y} Td <$hex> Tj ET\n")
        }
        pages += page.info to s.toString()
        current = null
    }

    @Implementation
    protected fun nativeWriteTo(doc: Long, out: OutputStream, chunk: ByteArray) {
        val buf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun obj(body: String) { offsets += buf.size(); buf.write("${offsets.size} 0 obj\n$body\nendobj\n".toByteArray(Charsets.ISO_8859_1)) }
        buf.write("%PDF-1.4\n".toByteArray())
        val kids = pages.indices.joinToString(" ") { "${5 + 2 * it} 0 R" }
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [$kids] /Count ${pages.size} >>")
        obj("<< /Type /Font /Subtype /Type0 /BaseFont /HeiseiKakuGo-W5 /Encoding /UniJIS-UCS2-H /DescendantFonts [4 0 R] >>")
        obj("<< /Type /Font /Subtype /CIDFontType0 /BaseFont /HeiseiKakuGo-W5 " +
            "/CIDSystemInfo << /Registry (Adobe) /Ordering (Japan1) /Supplement 5 >> >>")
        pages.forEachIndexed { i, (info, content) ->
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${info.pageWidth} ${info.pageHeight}] " +
                "/Resources << /Font << /F1 3 0 R >> >> /Contents ${6 + 2 * i} 0 R >>")
            obj("<< /Length ${content.length} >>\nstream\n$content\nendstream")
        }
        val xref = buf.size()
        val table = offsets.joinToString("") { "%010d 00000 n \n".format(it) }
        buf.write(("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n$table" +
            "trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n").toByteArray())
        out.write(buf.toByteArray())
    }
}
