/*
 * Renders each content screen on its own with one AppViewModel, against the Backend stub server,
 * then taps through it. @Before starts the server, inits the stores the screens read and opens the
 * vault in the app's files directory before the view model is built. Beyond the basic flows, the
 * tests cover the N4 VIP lock, content fetched once VIP is granted, and late replies after a level
 * or genre change. Those replies are held back by locking StubServer or by blocking its log
 * output.
 */
package com.evtaria.noryokudo.ui

import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.evtaria.noryokudo.Backend
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.JaTts
import com.evtaria.noryokudo.core.LessonItems
import com.evtaria.noryokudo.core.PassiveStore
import com.evtaria.noryokudo.core.SessionStore
import com.evtaria.noryokudo.core.StreakStore
import com.evtaria.noryokudo.core.SyncStore
import com.evtaria.noryokudo.core.Vault
import com.evtaria.noryokudo.server.StubServer
import java.io.PrintStream
import java.util.Locale
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

/** Listening, Reader, Dialogue, Passive, Kana, Patterns and the level lock, as AppNav shows them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ContentScreensTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Built per test, after the stores and the vault are ready.
     */
    private lateinit var vm: AppViewModel

    @Before fun up() = runBlocking {
        Backend.start()
        val app = rule.activity.application
        PassiveStore.init(app); StreakStore.init(app); LessonItems.init(app)
        Vault.init(app.filesDir.resolve("vault.sqlite").path)
        vm = AppViewModel()
    }
    @After fun down() = Backend.stop()

    private fun text(t: String) = rule.onNodeWithText(t)
    /**
     * Exact text match, waiting 10 seconds unless told otherwise.
     */
    private fun await(t: String, ms: Long = 10_000) = rule.waitUntil(ms) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }

    /** JaTts as the app starts it; Robolectric's engine signals init only through its listener. */
    private fun tts(): ShadowTextToSpeech {
        // Robolectric's engine must report Japanese as available, or JaTts would not accept it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.JAPAN)
        JaTts.init(rule.activity)
        val engine = JaTts::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(JaTts) as TextToSpeech
        // The shadow engine never fires its init callback by itself, so the test fires a success
        // by hand; lastSpokenText then records each utterance.
        return shadowOf(engine).also { it.onInitListener.onInit(TextToSpeech.SUCCESS); assertTrue(JaTts.canSpeak) }
    }

    @Test fun listeningPickAnswerThenExplanation() {
        rule.setContent { ListeningScreen(vm) }
        await("Ở lớp học, cô giáo nói với học sinh.")
        text("Ở lớp học, cô giáo nói với học sinh.").performClick()
        text("１０ページから２０ページまで").performClick()
        text("Xem lời thoại + đáp án").performClick()
        text("Cô nói １０ページから２０ページまで.").assertExists()
    }

    /**
     * Picking the info-search chip replaces the listed passages, so Gia đình disappears; answering
     * the one question scores 1/1.
     */
    @Test fun readerGenreAnswerScore() {
        rule.setContent { ReaderScreen(vm) }
        await("Gia đình")
        text("Tra cứu tin").performClick()
        await("Giờ mở cửa thư viện")
        assertTrue(rule.onAllNodesWithText("Gia đình").fetchSemanticsNodes().isEmpty())
        text("Giờ mở cửa thư viện").performClick()
        text("５時").performClick()
        text("Nộp bài").performClick()
        text("Kết quả: 1/1").assertExists()
    }

    @Test fun dialogueLineIsSpoken() {
        val tts = tts()
        rule.setContent { DialogueScreen(vm) }
        await("コンビニで")
        text("コンビニで").performClick()
        text("このおにぎりをください。").performClick()
        assertEquals("このおにぎりをください。", tts.lastSpokenText)
    }

    @Test fun passiveRatingReviewsAndQueuesAndSettingsPersist() = runBlocking {
        rule.setContent { PassiveScreen(vm) }
        await("Nhớ")
        text("Nhớ").performClick()
        // The review and the sync enqueue land asynchronously, so the test polls until both
        // appear.
        assertTrue(Backend.waitUntil { Vault.all().singleOrNull()?.reps == 1L && SyncStore.pending.value.isNotEmpty() })
        val card = Vault.all().single()
        assertEquals("vocab" to "good", card.itemType to SyncStore.pending.value.single().rating)
        assertEquals("vocab:${card.itemKey}", SyncStore.pending.value.single().itemKey)
        text("Hiện Hán Việt").performScrollTo().performClick()
        // Tapping turns Hán Việt off, and the setting survives a reload of the store.
        assertFalse(PassiveStore.includeHanViet.value)
        PassiveStore.init(rule.activity)
        assertFalse(PassiveStore.includeHanViet.value)
    }

    /**
     * After switching to Katakana, a tap speaks the katakana character that is shown.
     */
    @Test fun kanaTapSpeaksTheShownScript() {
        val tts = tts()
        rule.setContent { KanaScreen(vm) }
        text("Katakana").performClick()
        text("カ").performClick()
        assertEquals("カ", tts.lastSpokenText)
    }

    @Test fun patternsListTheLevelsPatterns() {
        rule.setContent { PatternsScreen(vm) }
        await("〜は〜です")
        text("N1 は N2 です").assertExists()
        text("私は学生です。").assertExists()
        text("Tôi là sinh viên.").assertExists()
    }

    /**
     * A free account on N4 sees the lock card in place of the genre chips, and tapping it calls
     * onNeedPro.
     */
    @Test fun freeAccountOnN4SeesLockedCardThatAsksForPro() {
        Backend.signUp()
        vm.selectLevel("N4")
        var needPro = false
        rule.setContent { ReaderScreen(vm, onNeedPro = { needPro = true }) }
        text("Đọc hiểu N4 dành cho VIP").performClick()
        assertTrue(needPro)
        assertTrue(rule.onAllNodesWithText("Tra cứu tin").fetchSemanticsNodes().isEmpty())
    }

    /** A free account on N4 sees the locked card; once it is VIP, the screen fetches the level's content. */
    private fun loadsOnceUnlocked(expect: String, screen: @Composable () -> Unit) {
        // VIP is then changed in SessionStore alone, with no new setContent, so the screen must
        // react to that state and fetch the N4 content.
        Backend.signUp(); vm.selectLevel("N4")
        rule.setContent(screen)
        rule.onNodeWithText("N4 dành cho VIP", substring = true).assertExists()
        SessionStore.updateVip(true, "2099-12-31T00:00:00Z")   // VIP set by test code alone
        await(expect)
    }
    @Test fun dialogueLoadsOnceUnlocked() = loadsOnceUnlocked("遅刻の連絡") { DialogueScreen(vm) }
    @Test fun listeningLoadsOnceUnlocked() = loadsOnceUnlocked("Ở công ty, hai người nói về cuộc họp.") { ListeningScreen(vm) }
    @Test fun passiveLoadsOnceUnlocked() = loadsOnceUnlocked("Nhớ") { PassiveScreen(vm) }
    @Test fun patternsLoadOnceUnlocked() = loadsOnceUnlocked("〜たことがある") { PatternsScreen(vm) }
    @Test fun readerLoadsOnceUnlocked() = loadsOnceUnlocked("Du lịch") { ReaderScreen(vm) }

    /** A VIP account moves to N4 while the N5 request is still out (the server answers once the lock is let go). */
    private fun levelChangeMidRequest(expect: String, screen: @Composable () -> Unit) {
        // Holding the monitor of StubServer keeps the server from answering while the content is
        // set and the level changes; on release, the screen must show N4 content rather than the
        // late N5 reply.
        Backend.signUp(); SessionStore.updateVip(true, "2099-12-31T00:00:00Z")   // VIP set by test code alone
        synchronized(StubServer) { rule.setContent(screen); vm.selectLevel("N4"); rule.waitForIdle() }
        await(expect)
    }
    @Test fun dialogueShowsTheNewLevelAfterAChangeMidRequest() = levelChangeMidRequest("遅刻の連絡") { DialogueScreen(vm) }
    @Test fun patternsShowTheNewLevelAfterAChangeMidRequest() = levelChangeMidRequest("〜たことがある") { PatternsScreen(vm) }

    @Test fun readerGenreChipDropsTheEarlierFetch() {
        // The gate is released only after the first reply has been seen to fill nothing.
        val gate = CountDownLatch(1); val out = System.out
        // The server logs each reply just before sending it: the new genre's reply waits here.
        System.setOut(object : PrintStream(out, true) {
            // Only the log line for the info_search reply blocks, so the reply for all goes out
            // first.
            override fun println(x: Any?) { if ("genre=info_search" in "$x") gate.await(); super.println(x) }
        })
        StubServer.verbose = true
        try {
            synchronized(StubServer) { rule.setContent { ReaderScreen(vm) }; text("Tra cứu tin").performClick(); rule.waitForIdle() }
            // The "all" reply comes in alone; it fills no list for the chosen genre.
            assertTrue(runCatching { await("Gia đình", 1500) }.isFailure)
            gate.countDown()
            await("Giờ mở cửa thư viện")
            // Once the gate opens, the info-search list arrives and the earlier reply has left no
            // trace.
            assertTrue(rule.onAllNodesWithText("Gia đình").fetchSemanticsNodes().isEmpty())
        } finally { gate.countDown(); System.setOut(out); StubServer.verbose = false }
    }
}
