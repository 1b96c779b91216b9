package com.evtaria.noryokudo.core

import android.graphics.Bitmap

/**
 * Assisted-OMR bubble detector. It reads relative ink density in fixed regions of an
 * answer-sheet photo to suggest which choice (A-D) was marked per question.
 *
 * Approach: warp-agnostic grid sampling. We scale the photo to a working width, compute mean
 * luminance of small circles on the predicted choice positions for each row, and pick the
 * darkest = most inked. A row is only suggested when its darkest bubble is dark compared to the
 * whole sheet or clearly darker than the runner-up.
 */
object OmrAnalyzer {

    /**
     * Detect marked choices. Returns a map questionIndex(0-based) -> choiceIndex(0 = A ..),
     * for questions that look marked.
     *
     * `questionCount` drives the expected two-column grid.
     */
    fun detect(source: Bitmap, questionCount: Int): Map<Int, Int> {
        // Work on a fixed-width raster, preserving aspect.
        val targetW = 800
        // Height keeps the source aspect, e.g. a 1600x1200 photo becomes 800x600.
        val targetH = (source.height.toDouble() / source.width * targetW).toInt()
        // A very wide or empty source can round the height to zero; createScaledBitmap rejects
        // that.
        if (targetH <= 0) return emptyMap()
        val bmp = Bitmap.createScaledBitmap(source, targetW, targetH, true)

        // Precompute per-pixel luminance once.
        val px = IntArray(targetW * targetH)
        bmp.getPixels(px, 0, targetW, 0, 0, targetW, targetH)
        val lum = FloatArray(px.size)
        var globalSum = 0f
        for (i in px.indices) {
            val c = px[i]
            val r = (c shr 16) and 0xFF
            val g = (c shr 8) and 0xFF
            val b = c and 0xFF
            // Rec. 601 luma weights; alpha is ignored, so transparent pixels count by their RGB.
            val l = 0.299f * r + 0.587f * g + 0.114f * b
            lum[i] = l
            globalSum += l
        }
        val globalAvg = globalSum / lum.size

        // Bubble grid region (fraction of the sheet): two columns.
        // The bubble rows sit roughly between y=0.28h and y=0.88h on a standard sheet.
        val gridTop = (targetH * 0.28).toInt()
        val gridBottom = (targetH * 0.88).toInt()
        // The left column takes the extra row, e.g. 25 questions give 13 left and 12 right.
        val perCol = Math.ceil(questionCount / 2.0).toInt()
        // maxOf keeps the division defined when questionCount is zero.
        val rowH = (gridBottom - gridTop).toDouble() / maxOf(perCol, 1)

        val result = LinkedHashMap<Int, Int>()
        for (q in 0 until questionCount) {
            val col = if (q >= perCol) 1 else 0
            val row = if (col == 1) q - perCol else q
            val yCenter = gridTop + row * rowH + rowH / 2.0
            // Choice centers (A-D) along x on this column.
            // Approximate: choices span ~40% of width, starting at ~8% (col0) / ~52% (col1).
            val xStart = if (col == 0) targetW * 0.08 else targetW * 0.52
            // Dividing by 5 and using steps 1-4 keeps choices off the column edges, e.g. at 800
            // wide column 0 centers are 128, 192, 256, 320.
            val stepX = (targetW * 0.40) / 5.0
            val radius = maxOf(3, (rowH * 0.18).toInt())

            var darkestChoice = 0
            var darkestVal = 255f
            val vals = FloatArray(4)
            for (c in 0 until 4) {
                val cx = xStart + (c + 1) * stepX
                var sum = 0f
                var n = 0
                for (dy in -radius..radius) {
                    for (dx in -radius..radius) {
                        if (dx * dx + dy * dy > radius * radius) continue
                        val x = (cx + dx).toInt()
                        val y = (yCenter + dy).toInt()
                        // Off-raster pixels are skipped; a circle wholly outside reads 255, pure
                        // white, so it never wins.
                        if (x < 0 || x >= targetW || y < 0 || y >= targetH) continue
                        sum += lum[y * targetW + x]
                        n++
                    }
                }
                val mean = if (n > 0) sum / n else 255f
                vals[c] = mean
                // Strict comparison means ties keep the earlier choice.
                if (mean < darkestVal) {
                    darkestVal = mean
                    darkestChoice = c
                }
            }

            // Confidence gate: the marked bubble must be clearly darker than the global ink level
            // or noticeably darker than the runner-up; otherwise the row gets no suggestion.
            val sorted = vals.sorted()
            // sorted[0] is darkestVal, so gap is the margin over the runner-up.
            val gap = sorted[1] - sorted[0]
            // About 8% darker than the sheet average, e.g. average 200 needs a mean below 184.
            val clearlyDarker = darkestVal < globalAvg * 0.92f
            val separable = gap > 12f
            if (clearlyDarker || separable) {
                result[q] = darkestChoice
            }
        }
        return result
    }
}
