package com.evtaria.noryokudo.ui

import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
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
import com.evtaria.noryokudo.core.StreakStore
import com.evtaria.noryokudo.core.SyncStore
import com.evtaria.noryokudo.core.Vault
import java.util.Locale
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
    private fun await(t: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }

    /** JaTts as the app starts it; Robolectric's engine signals init only through its listener. */
    private fun tts(): ShadowTextToSpeech {
        ShadowTextToSpeech.addLanguageAvailability(Locale.JAPAN)
        JaTts.init(rule.activity)
        val engine = JaTts::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(JaTts) as TextToSpeech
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
        assertTrue(Backend.waitUntil { Vault.all().singleOrNull()?.reps == 1L })
        val card = Vault.all().single()
        assertEquals("vocab" to "good", card.itemType to SyncStore.pending.value.single().rating)
        assertEquals("vocab:${card.itemKey}", SyncStore.pending.value.single().itemKey)
        text("Hiện Hán Việt").performScrollTo().performClick()
        assertFalse(PassiveStore.includeHanViet.value)
        PassiveStore.init(rule.activity)
        assertFalse(PassiveStore.includeHanViet.value)
    }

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

    @Test fun freeAccountOnN4SeesLockedCardThatAsksForPro() {
        Backend.signUp()
        vm.selectLevel("N4")
        var needPro = false
        rule.setContent { ReaderScreen(vm, onNeedPro = { needPro = true }) }
        text("Đọc hiểu N4 dành cho VIP").performClick()
        assertTrue(needPro)
        assertTrue(rule.onAllNodesWithText("Tra cứu tin").fetchSemanticsNodes().isEmpty())
    }
}
