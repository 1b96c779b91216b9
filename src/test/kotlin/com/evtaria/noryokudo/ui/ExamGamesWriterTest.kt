/*
 * Tests the exam, games, conjugation and writing screens under Robolectric, each composed with a
 * fresh AppViewModel while Backend runs for the test. The nodes, shown and tap helpers match text
 * (optionally as a substring), wait up to 8 s for it to appear, and click the first match after
 * scrolling to it. Each test acts only through the UI, then checks the outcome against core
 * objects queried directly: WrongBook, ExamHistory, NoryokudoApi, Conjugate and KanjiStrokeStore.
 * No sign-up or vault setup is done here; only ExamHistory is initialised, on the test activity.
 */
package com.evtaria.noryokudo.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.evtaria.noryokudo.Backend
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.Conjugate
import com.evtaria.noryokudo.core.ExamHistory
import com.evtaria.noryokudo.core.KanjiStrokeStore
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.WrongBook
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExamGamesWriterTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Before fun up() { Backend.start(); ExamHistory.init(rule.activity) }
    @After fun down() = Backend.stop()

    private fun nodes(t: String, sub: Boolean = false) = rule.onAllNodes(hasText(t, substring = sub))
    private fun shown(t: String, sub: Boolean = false) = rule.waitUntil(8000) { nodes(t, sub).fetchSemanticsNodes().isNotEmpty() }
    /**
     * performScrollTo throws when the node has no scrollable parent, so that failure is ignored
     * and the click still happens.
     */
    private fun tap(t: String, sub: Boolean = false) = nodes(t, sub).onFirst().apply { runCatching { performScrollTo() } }.performClick()

    @Test fun generatedTestIsScoredAndItsMistakesGoToTheWrongBook() {
        rule.setContent { ExamScreen(AppViewModel()) }
        shown("Ngữ pháp"); tap("Ngữ pháp")
        shown("Nộp bài", true)
        // Counts the nodes labelled exactly "A", one per question, to get the number of questions
        // n.
        val n = nodes("A").fetchSemanticsNodes().size
        // Looks the list up again by index on each pass, so every question's A option is clicked
        // once.
        repeat(n) { nodes("A")[it].performScrollTo().performClick() }   // every question answered A
        tap("Nộp bài", true)
        val wrong = WrongBook.questions("N5")
        // Every answer was A, so each question recorded as wrong must have a correct answer other
        // than index 0. At least one wrong answer is required.
        assertTrue(wrong.isNotEmpty() && wrong.all { it.correctIndex != 0 })
        // For example, n = 10 with 3 wrong shows "Đúng 7/10".
        shown("Đúng ${n - wrong.size}/$n", true)
        // Integer division truncates: 2 right out of 3 is stored as 66, not 67.
        assertEquals(100 * (n - wrong.size) / n, ExamHistory.bestPercent("N5"))
        tap("Về danh sách đề"); tap("Làm lại")
        // Retaking must show each question that was answered wrongly.
        wrong.forEach { shown(it.question) }
    }

    @Test fun photographedAnswerSheetFillsTheAnswers() {
        rule.setContent { ExamScreen(AppViewModel()) }
        shown("Ngữ pháp"); tap("Ngữ pháp")
        shown("Nộp bài (0/", true)
        // A sheet whose first row has choice C inked (the grid OmrAnalyzer reads).
        val bmp = Bitmap.createBitmap(800, 1000, Bitmap.Config.ARGB_8888)
        // Fills all 800×1000 pixels with white, so the only dark area is the mark drawn below.
        bmp.setPixels(IntArray(800 * 1000) { Color.WHITE }, 0, 800, 0, 0, 800, 1000)
        val n = nodes("A").fetchSemanticsNodes().size
        // Splits 600 px into (n + 1) / 2 rows, rounding up. For n = 10 that gives 5 rows of 120
        // px, so r = max(3, 21) = 21.
        val rowH = 600.0 / ((n + 1) / 2)
        val r = maxOf(3, (rowH * 0.18).toInt())
        // Draws a 2r-sided black square centred at x = 256 and at the middle of the first row
        // below y = 280. With rowH 120 that is y 319–361 and x 235–277.
        bmp.setPixels(IntArray(4 * r * r) { Color.BLACK }, 0, 2 * r, 256 - r, (280 + rowH / 2).toInt() - r, 2 * r, 2 * r)
        tap("Chụp phiếu")
        val act = shadowOf(rule.activity)
        // Robolectric records the camera intent instead of launching it, so the test can read it
        // back and answer it.
        val sent = act.nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, sent.action)
        // Returns the bitmap under the "data" extra, the way a thumbnail capture result is
        // delivered, on the UI thread.
        rule.runOnUiThread { act.receiveResult(sent, android.app.Activity.RESULT_OK, Intent().putExtra("data", bmp)) }
        shown("Đọc được 1/$n câu từ phiếu", true)
        shown("Nộp bài (1/$n)")
    }

    @Test fun karutaRightGuessScores() {
        // The word list is fetched first, so the test can work out which word's meaning the game
        // is currently showing.
        val words = runBlocking { NoryokudoApi.searchVocab(level = "N5") }
        rule.setContent { GamesScreen(AppViewModel()) }
        shown("Karuta"); tap("Karuta")
        shown("Điểm 0", true)
        // The called word is the first one with a non-empty meaning that appears on screen.
        val called = words.first { w -> w.meaning.isNotEmpty() && nodes(w.meaning).fetchSemanticsNodes().isNotEmpty() }
        tap(called.term)
        shown("Điểm 10 · chuỗi 1")
    }

    @Test fun rightFormDamagesTheBoss() {
        // Keeps only the entries whose part of speech contains "verb".
        val verbs = runBlocking { NoryokudoApi.searchVocab(level = "N5") }.filter { "verb" in it.pos }
        rule.setContent { GamesScreen(AppViewModel()) }
        shown("Đấu trùm", true); tap("Đấu trùm", true)
        shown("Trùm 100/100")
        val v = verbs.first { nodes(it.term).fetchSemanticsNodes().isNotEmpty() }
        val forms = runBlocking { Conjugate.of(v.term, v.reading, v.pos) }!!.forms
        // Finds the non-dictionary form whose label, mapped through CONJ_FORMS, is on screen,
        // which is the form asked for, and taps its expression. A right answer takes 25 off the
        // boss and none off the player.
        tap(forms.first { f -> f.name != "dictionary" && nodes(CONJ_FORMS.getValue(f.name)).fetchSemanticsNodes().isNotEmpty() }.expression)
        shown("Trùm 75/100")
        shown("Bạn 100/100")
    }

    @Test fun conjugatesTypedVerb() {
        rule.setContent { ConjugationScreen(AppViewModel()) }
        rule.onNode(hasSetTextAction()).performTextInput("食べる")
        tap("Chia")
        shown("食べます"); shown("食べて")
        shown("Nhóm 2 (一段)")
    }

    @Test fun writerJudgesStrokesAgainstTheMedian() {
        rule.setContent { WriterScreen(AppViewModel()) }
        shown("人"); tap("人")
        rule.waitUntil(8000) { rule.onAllNodes(hasContentDescription("Bảng luyện viết")).fetchSemanticsNodes().isNotEmpty() }
        // The first stroke's median is a list of points on a 1024-unit grid; s scales them to
        // board pixels. For an 800 px board, s = 0.78125.
        val median = runBlocking { KanjiStrokeStore.strokes("人") }!!.medians[0]
        val board = rule.onNodeWithContentDescription("Bảng luyện viết").apply { performScrollTo() }
        val s = board.fetchSemanticsNode().size.width / 1024f
        fun trace(pts: List<Pair<Float, Float>>) = board.performTouchInput {
            down(Offset(pts[0].first * s, pts[0].second * s)); pts.drop(1).forEach { moveTo(Offset(it.first * s, it.second * s)) }; up()
        }
        // The reversed median follows the same path in the opposite direction and must be judged
        // wrong. The forward trace is then accepted as stroke 1.
        trace(median.reversed()); shown("Nét 1: sai hướng — viết lại")
        trace(median); shown("Nét 1: đúng ✓")
    }
}
