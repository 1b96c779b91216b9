package com.evtaria.noryokudo.core

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OmrAnalyzerTest {
    @Test fun detectsInkedBubblesInBothColumns() {
        // 800x1000 sheet, 20 questions: rows are 60 px from y=280, choices 64 px apart from x=64 (left) / 416 (right).
        val bmp = Bitmap.createBitmap(800, 1000, Bitmap.Config.ARGB_8888)
        bmp.setPixels(IntArray(800 * 1000) { Color.WHITE }, 0, 800, 0, 0, 800, 1000)
        fun ink(x: Int, y: Int) = bmp.setPixels(IntArray(16 * 16) { Color.BLACK }, 0, 16, x - 8, y - 8, 16, 16)
        ink(64 + 3 * 64, 310)  // q0 -> C
        ink(416 + 64, 370)     // q11 -> A
        assertEquals(mapOf(0 to 2, 11 to 0), OmrAnalyzer.detect(bmp, 20))
    }
}
