package com.evtaria.noryokudo.ui

import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import coil.Coil
import coil.ImageLoader
import coil.intercept.Interceptor
import com.evtaria.noryokudo.Backend
import com.evtaria.noryokudo.server.StubServer
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.JaTts
import com.evtaria.noryokudo.core.LessonItems
import com.evtaria.noryokudo.core.Prefs
import com.evtaria.noryokudo.core.RapidFrontDisplay
import com.evtaria.noryokudo.core.Vault
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/** RapidScreen as AppNav shows it, on the real vault and the stub server (Backend). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")   // the whole screen fits: every control can be tapped
class RapidScreenTest {
    // Effects resume on the main thread as in the app (the test default resumes them on the replying thread).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)

    // JaTts keeps its engine between tests; its shadow records what was spoken.
    private val spoken get() = shadowOf(JaTts::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(JaTts) as TextToSpeech).spokenTextList

    @Before fun setUp() = runBlocking<Unit> {
        Backend.start()
        val app = rule.activity.application
        LessonItems.init(app); JaTts.init(app)
        Vault.init(app.filesDir.resolve("vault.sqlite").path)
        Vault.upsert("vocab", "v-1", "私", "わたし", "TƯ", "tôi", "N5")
        Vault.upsert("vocab", "v-2", "学生", "がくせい", "HỌC SINH", "học sinh, sinh viên", "N5")
        Vault.upsert("kanji", "人", "人", null, "NHÂN", "người", "N5")
        Vault.upsert("vocab", "v-16", "経験", "けいけん", "KINH NGHIỆM", "kinh nghiệm", "N4")
    }
    @After fun down() = Backend.stop()

    private fun open(manualClock: Boolean = false) {
        rule.mainClock.autoAdvance = !manualClock
        rule.setContent { RapidScreen(AppViewModel()) }
        pass(100)
    }

    // The timer counts SystemClock time and ticks on the main looper; the Compose clock draws frames.
    private fun pass(ms: Long) = repeat((ms / 50).toInt()) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(50)); rule.mainClock.advanceTimeBy(50); rule.waitForIdle()
    }
    private fun await(t: String) = rule.waitUntil(10_000) { pass(50); rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(t: String) = rule.onNodeWithText(t).performClick().also { pass(100) }
    private fun tapIcon(d: String) = rule.onNodeWithContentDescription(d).performClick().also { pass(100) }

    @Test fun deckByLevelKindAndLesson() {
        open(manualClock = true)
        tap("30s"); await("1/3")                      // vocab of every level
        tap("Kanji"); await("1/1"); rule.onNodeWithText("人").assertExists()
        tap("N4"); await("Không có thẻ phù hợp (Kanji · N4)")
        tap("Từ vựng"); await("1/1"); rule.onNodeWithText("経験").assertExists()
        rule.onAllNodesWithText("Tất cả")[0].performClick(); pass(100)   // the level chip, before the kind chip
        tap("Chọn bài")
        await("Bài 1 · Giới thiệu bản thân"); tap("Bài 1 · Giới thiệu bản thân")
        await("1/5")                                  // lesson 1's five words, now in the vault
        assertNotNull(runBlocking { Vault.state("vocab", "v-5") })
    }

    @Test fun flipsAndAdvancesWithSpeechAtTheChosenSpeed() {
        open(manualClock = true)
        tap("1s")
        assertEquals(1f, Prefs.rapidIntervalSec.value)
        rule.waitUntil(5_000) { spoken.isNotEmpty() }
        val said = spoken.size
        pass(600)                                     // past 55% of the interval: the answer shows
        rule.onNodeWithText("Đáp án:", substring = true).assertExists()
        pass(500)
        rule.onNodeWithText("2/3").assertExists()
        rule.waitUntil(5_000) { spoken.size > said }  // the next word is spoken
    }

    @Test fun playPauseNextPrevLoopAndMute() {
        open(manualClock = true); tap("1s")
        tapIcon("Tạm dừng"); pass(2000); rule.onNodeWithText("1/3").assertExists()
        tapIcon("Thẻ sau"); rule.onNodeWithText("2/3").assertExists()
        tapIcon("Thẻ trước"); rule.onNodeWithText("1/3").assertExists()
        tapIcon("Tắt tiếng")
        val said = spoken.size
        tapIcon("Đang lặp")                            // loop off: the deck ends after its last card
        tapIcon("Phát"); pass(3500)
        rule.onNodeWithText("Hết deck — 3 thẻ").assertExists()
        assertEquals(said, spoken.size)               // muted: nothing more was spoken
    }

    @Test fun pausesWhenTheAppStops() {
        open(manualClock = true); tap("1s")
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000)); rule.mainClock.advanceTimeBy(2000)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        pass(100)
        rule.onNodeWithText("1/3").assertExists()     // the 2 s away counted for nothing
        rule.onNodeWithContentDescription("Tạm dừng").assertExists()   // and it plays again
    }

    @Test fun imagesAndExamplesFetchedOncePerCard() {
        val images = mutableListOf<String>()
        Coil.setImageLoader(ImageLoader.Builder(rule.activity)
            .components { add(Interceptor { c -> images += c.request.data.toString(); c.proceed(c.request) }) }.build())
        val log = ByteArrayOutputStream(); val out = System.out
        fun searches() = log.toString().lines().count { "/vocab/search" in it }
        System.setOut(PrintStream(log, true)); StubServer.verbose = true
        try {
            open()
            await("1/3"); tapIcon("Tạm dừng")
            // Each card's extras are fetched (the next cards' ahead); the card shows its image.
            rule.waitUntil(10_000) { searches() == 3 && images.any { "/assets/vocab/v-" in it } }
            Thread.sleep(1000); rule.waitForIdle()    // the last reply is read and cached (moving on would cancel it)
            repeat(3) { tapIcon("Thẻ sau") }         // round the deck and back to the first card
            await("1/3"); await("。")                // its example shown
        } finally { System.setOut(out); StubServer.verbose = false }
        assertEquals(log.toString(), 3, searches())   // nothing fetched again
    }

    @Test fun displaySettingPersistsAndIsExported() {
        Prefs.setRapidFrontDisplay(RapidFrontDisplay.MEANING)
        Prefs.init(rule.activity)
        assertEquals(RapidFrontDisplay.MEANING, Prefs.rapidFrontDisplay.value)
        assertEquals("MEANING", Prefs.exportJson().toString().substringAfter("\"rapidFrontDisplay\":\"").substringBefore("\""))
        open(); tap("Kanji")
        await("người")                               // the card's main line is its meaning
    }
}
