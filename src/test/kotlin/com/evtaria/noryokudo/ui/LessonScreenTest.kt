/*
 * Tests LessonScreen for lesson 1 of jlpt-n5 on a fixed 480×1000 dp screen. Setup starts Backend,
 * initialises the stores, sets the focus pace to 1, opens a fresh vault and fetches the same
 * workspace straight from NoryokudoApi as the expected data. It then composes the screen with
 * callbacks that append to calls, and waits for the view model to finish loading. Tests compare
 * what the screen, the vault and LessonItems show against ws. tts() ties JaTts to Robolectric's
 * speech engine, and the focus-player tests take manual control of the Compose clock to step the
 * timing between cards.
 */
package com.evtaria.noryokudo.ui

import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.evtaria.noryokudo.Backend
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.JaTts
import com.evtaria.noryokudo.core.LessonItems
import com.evtaria.noryokudo.core.LessonWorkspaceDTO
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.Prefs
import com.evtaria.noryokudo.core.StreakStore
import com.evtaria.noryokudo.core.Vault
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

/** LessonScreen as AppNav calls it, against the backend's stand-in (stubs/server) and the real vault. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1000dp")
class LessonScreenTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Collects callback names in the order they fire, checked against the expected sequence in the
     * last test.
     */
    private val calls = mutableListOf<String>()
    /**
     * JUnit makes a new instance for each test, so every test gets its own view model.
     */
    private val vm = AppViewModel()
    private lateinit var ws: LessonWorkspaceDTO

    @Before fun up() {
        Backend.start()
        val app = RuntimeEnvironment.getApplication()
        // The pace starts at 1, so the fast choice in the focus tests visibly changes the stored
        // pace to 0.
        LessonItems.init(app); StreakStore.init(app); Prefs.setFocusPace(1)
        runBlocking { Vault.init(tmp.root.resolve("vault.sqlite").path) }
        // Fetched apart from the view model so assertions have the expected item lists without
        // reading them back from the screen.
        ws = runBlocking { NoryokudoApi.lessonWorkspace("jlpt-n5", 1) }
        rule.setContent {
            LessonScreen(vm, 1, onBack = { calls += "back" }, onOpenReview = { calls += "review" }, onOpenRapid = { calls += "rapid" })
        }
        // Returns only when the workspace is present and no longer loading, so every test starts
        // with the lesson shown.
        waitFor { vm.workspace != null && !vm.workspaceLoading }
    }

    @After fun down() = Backend.stop()

    /** The view model's work resumes on the main looper, which the compose rule's waiting leaves queued. */
    private fun waitFor(cond: () -> Boolean) = rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }

    /** JaTts on Robolectric's engine, whose start-up the test completes with the Japanese voice available. */
    private fun tts(): ShadowTextToSpeech {
        // Japanese must be marked available before JaTts.init, so the engine it creates can pick
        // the Japanese voice.
        ShadowTextToSpeech.addLanguageAvailability(Locale.JAPAN)
        JaTts.init(RuntimeEnvironment.getApplication())
        // Reads JaTts's private engine field by reflection; renaming that field breaks every
        // speech test.
        val engine = JaTts::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(JaTts) as TextToSpeech
        return shadowOf(engine).also { it.onInitListener.onInit(TextToSpeech.SUCCESS) }
    }

    /**
     * runBlocking<Unit> makes the test return Unit, which JUnit requires, even though the last
     * call returns a value.
     */
    @Test fun openLessonFillsVaultAndRecordsItemsAndRowsShow() = runBlocking<Unit> {
        val v = ws.vocab.first(); val k = ws.kanji.first()
        rule.onNodeWithText(v.expr).assertExists()
        // Opening the lesson fills the vault: vocab is keyed by id, kanji by its character, and
        // grammar by id.
        assertEquals(v.expr, Vault.state("vocab", v.id)?.termDisplay)
        assertEquals(k.meaning, Vault.state("kanji", k.ch)?.meaningVi)
        assertEquals(ws.grammar.first().pattern, Vault.state("grammar", ws.grammar.first().id)?.termDisplay)
        // LessonItems stores every vocab, kanji and grammar item of the lesson under lesson number
        // 1.
        assertEquals(ws.vocab.size + ws.kanji.size + ws.grammar.size, LessonItems.allFor("jlpt-n5")[1]?.size)
        rule.onNodeWithText("Hán tự").performClick()
        rule.onNodeWithText("${k.hv} · ${k.meaning}").assertExists()
        rule.onNodeWithText("Ngữ pháp").performClick()
        rule.onNodeWithText(ws.grammar.first().formula).assertExists()
    }

    @Test fun markLearnedReviewsTheWordAndItCountsAsLearned() {
        val v = ws.vocab.first()
        // Index 0 is the first vocab row's mark-learned button, matching ws.vocab.first().
        rule.onAllNodesWithContentDescription("Đã học")[0].performClick()
        waitFor { "vocab:${v.id}" in vm.learnedKeys }
        // reps of 1 shows the mark was recorded as exactly one review.
        assertEquals(1L, runBlocking { Vault.state("vocab", v.id) }?.reps)
    }

    @Test fun rowsAndReadingTabSpeak() {
        val speech = tts()
        val v = ws.vocab.first()
        rule.onNodeWithText(v.expr).performClick()
        rule.onNodeWithContentDescription("Nghe câu").performClick()
        assertEquals(v.exJa, speech.lastSpokenText)
        rule.onNodeWithText("Đọc hiểu").performClick()
        rule.onNodeWithText(ws.reading!!.title).assertExists()
        rule.onNodeWithContentDescription("Nghe").performClick()
        assertEquals(ws.reading!!.audioText, speech.lastSpokenText)
    }

    @Test fun aNewerLoadCancelsTheEarlierWithoutAnError() {
        // Each call starts a newer load that cancels the earlier one; the cancelled load must not
        // leave an error behind.
        vm.loadLessons(); vm.loadLessons()
        vm.openLesson(2); vm.openLesson(1)
        waitFor { vm.lessons.isNotEmpty() && !vm.lessonsLoading && vm.workspace != null && !vm.workspaceLoading }
        assertNull(vm.lessonsError)
    }

    @Test fun quizShowsTheExplanationAndMovesOn() {
        val q = ws.quiz.first()
        rule.onNodeWithText("Kiểm tra").performClick()
        rule.onNodeWithText("Câu 1/${ws.quiz.size}").assertExists()
        // q.correct indexes options, so this taps the right answer, which reveals the explanation.
        rule.onNodeWithText(q.options[q.correct]).performClick()
        rule.onNodeWithText(q.explain).assertExists()
        rule.onNodeWithContentDescription("Câu tiếp").performClick()
        rule.onNodeWithText("Câu 2/${ws.quiz.size}").assertExists()
    }

    /** Opens the focus player at the fast pace and plays the first card, the test's clock in hand. */
    private fun playFocusFast() {
        rule.onNodeWithContentDescription("Flashcard").performClick()
        rule.onNodeWithText("Nhanh").performClick()
        // With auto-advance off, time moves only through the explicit advances below.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithContentDescription("Phát").performClick()
        // A frame passes before the engine reports the speech done.
        rule.mainClock.advanceTimeByFrame()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun focusPlayerStepsAtTheChosenPaceAndStopsSpeechOnClose() {
        val speech = tts()
        val n = ws.vocab.size
        playFocusFast()
        // Each card speaks its reading and then its example sentence.
        assertEquals(listOf(ws.vocab[0].reading, ws.vocab[0].exJa), speech.spokenTextList.takeLast(2))
        // Both texts spoken: the fast pace waits 500 ms before the next card.
        rule.mainClock.advanceTimeBy(400)
        rule.onNodeWithText("1/$n").assertExists()
        rule.mainClock.advanceTimeBy(200)
        rule.onNodeWithText("2/$n").assertExists()
        assertEquals(listOf(ws.vocab[1].reading, ws.vocab[1].exJa), speech.spokenTextList.takeLast(2))
        rule.mainClock.autoAdvance = true
        // Closing the player must clear the end-of-sequence hook and stop speech. The chosen fast
        // pace stays stored as 0.
        rule.onNodeWithText("‹ Quay lại").performClick()
        rule.onNodeWithContentDescription("Flashcard").assertExists()
        assertNull(JaTts.onSequenceEnd)
        assertTrue(speech.isStopped)
        assertEquals(0, Prefs.focusPace.value)
    }

    @Test fun focusPlayerNextDuringTheGapSkipsNoCard() {
        tts()
        val n = ws.vocab.size
        playFocusFast()
        // Card 1 spoken; 400 ms into the 500 ms gap the user moves on, and the gap's advance is dropped.
        rule.mainClock.advanceTimeBy(400)
        // Tapping next moves straight to card 2. 600 ms after speech ended, past the 500 ms gap,
        // it still shows 2, so the gap's pending advance was dropped.
        rule.onNodeWithContentDescription("Câu tiếp").performClick()
        rule.mainClock.advanceTimeBy(200)
        rule.onNodeWithText("2/$n").assertExists()
        // Auto-advance is restored so later interactions are not left waiting on a stopped clock.
        rule.mainClock.autoAdvance = true
    }

    @Test fun backReviewAndRapidReachTheirCallbacks() {
        rule.onNodeWithContentDescription("Quay lại").performClick()
        rule.onNodeWithContentDescription("Ôn từ vựng bài này").performClick()
        rule.onNodeWithContentDescription("Rapid Review").performClick()
        // The three buttons must fire their callbacks once each, in this order.
        assertEquals(listOf("back", "review", "rapid"), calls)
    }
}
