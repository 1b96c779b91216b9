/*
 * Drives the course, stats and dictionary Compose screens under Robolectric, against a Backend
 * started and signed up before each test and a vault file in a fresh temporary folder. Setup first
 * initialises the stores that need the Application, then opens the vault, and only then builds the
 * one AppViewModel that every test passes to its screen. Tests seed state directly through
 * LessonItems, Vault or StreakStore before composing, then check rendered text or read the stores
 * back. Backend replies arrive asynchronously, so tests poll for text with waitText instead of
 * asserting at once. search composes DictionaryScreen, optionally switches to a kind tab, and
 * types the query.
 */
package com.evtaria.noryokudo.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.evtaria.noryokudo.Backend
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.ExamHistory
import com.evtaria.noryokudo.core.LessonItems
import com.evtaria.noryokudo.core.SavedStore
import com.evtaria.noryokudo.core.StreakStore
import com.evtaria.noryokudo.core.Vault
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Step 7's screens as AppNav shows them, against the server in stubs/ and the native vault. */
@RunWith(RobolectricTestRunner::class)
class CourseStatsDictionaryTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * Each test gets its own folder, so reviews written to the vault in one test never reach
     * another.
     */
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var vm: AppViewModel

    @Before fun setUp() {
        // The backend must be running before signUp is called, and tearDown stops it after every
        // test.
        Backend.start(); Backend.signUp()
        val app = RuntimeEnvironment.getApplication()
        StreakStore.init(app); ExamHistory.init(app); LessonItems.init(app)
        // Vault.init suspends, so setup blocks on it; the view model below is created only after
        // it returns.
        runBlocking { Vault.init(tmp.root.resolve("vault.sqlite").path) }
        vm = AppViewModel()
    }
    @After fun tearDown() = Backend.stop()

    /**
     * Polls for up to 8 s for at least one matching node. Any count passes, including duplicates,
     * unlike the onNodeWithText lookups, which require exactly one.
     */
    private fun waitText(t: String) = compose.waitUntil(8000) { compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
    private fun search(kind: String?, q: String) {
        compose.setContent { DictionaryScreen(vm) {} }
        // A null kind leaves the screen's default tab selected; otherwise the tab with that label
        // is clicked before anything is typed.
        kind?.let { compose.onNodeWithText(it).performClick() }
        // onNode fails unless exactly one node accepts text input, so the search field must be the
        // only editable node on screen.
        compose.onNode(hasSetTextAction()).performTextInput(q)
    }

    @Test fun courseShowsLessonPercentagesAndOpensALesson() {
        // Records two items for lesson 1 and reviews only v-1, so the lesson shows 1 of 2 = 50%,
        // which is checked after the list opens.
        runBlocking { LessonItems.record("jlpt-n5", 1, listOf("vocab:v-1", "vocab:v-2")); Vault.review("vocab", "v-1", "私", "N5", 3) }
        var opened = 0
        // The first callback stores the lesson number it is given, so the final assertion can
        // confirm that lesson 1 was opened.
        compose.setContent { CourseScreen(vm, { opened = it }, {}, {}) }
        compose.onNodeWithText("Lộ trình N5").performClick()
        waitText("Lộ trình N5 · 4 bài")
        compose.onNodeWithText("Lộ trình N5 · 4 bài").performClick()
        waitText("50%")
        compose.onNodeWithText("Giới thiệu bản thân").performClick()
        assertEquals(1, opened)
    }

    /**
     * The account from signUp is not pro, so tapping the locked N4 route must open a dialog rather
     * than the lesson list.
     */
    @Test fun n4IsLockedForAFreeAccountAndAsksForPro() {
        compose.setContent { CourseScreen(vm, {}, {}, {}) }
        compose.onNodeWithText("N4").performClick()
        compose.onNodeWithText("Lộ trình N4 dành cho VIP").performClick()
        compose.onNode(isDialog()).assertExists()
    }

    @Test fun statsShowTheStreakAfterAReview() {
        runBlocking { Vault.review("vocab", "v-1", "私", "N5", 3) }
        // The streak is recorded apart from the vault review. Its text is asserted at once, while
        // the learned-word count comes later and is polled.
        StreakStore.recordReview()
        compose.setContent { StatsScreen(vm) }
        compose.onNodeWithText("Chuỗi 1 ngày").assertExists()
        compose.onNodeWithText("Hôm nay: 1/20 thẻ").assertExists()
        waitText("Đã học: 1 từ · 0 chữ · 0 ngữ pháp")
    }

    @Test fun wordIsSavedAndAddedToTheVault() {
        search(null, "学生")
        waitText("học sinh, sinh viên")
        compose.onNodeWithText("học sinh, sinh viên").performClick()
        compose.onNodeWithContentDescription("Lưu").performClick()
        // The saved flag is read from SavedStore right after the click, keyed by kind and the id
        // v-2 that the backend gives for 学生.
        assertTrue(SavedStore.isSaved("vocab", "v-2"))
        compose.onNodeWithText("Thêm vào thẻ ôn").performClick()
        waitText("Đã có trong thẻ ôn")
        // Vault.state gives null for a missing card, so a card that was never added fails here as
        // null instead of as a wrong term.
        assertEquals("学生", runBlocking { Vault.state("vocab", "v-2") }?.termDisplay)
    }

    @Test fun kanjiDetailShowsItsRadicalTree() {
        search("Hán tự", "時")
        waitText("thời gian, giờ")
        compose.onNodeWithText("thời gian, giờ").performClick()
        // Waits for each of the four components of 時 in turn.
        listOf("日", "寺", "土", "寸").forEach(::waitText)
    }

    @Test fun grammarSearch() {
        search("Ngữ pháp", "です")
        waitText("… là …")
        compose.onNodeWithText("… có phải là … không?").assertExists()
    }

    @Test fun handwritingDialogAnswersNoCandidateAndCloses() {
        compose.setContent { DictionaryScreen(vm) {} }
        compose.onNodeWithContentDescription("Viết tay").performClick()
        // An 80 px horizontal stroke through the dialog's centre gives the recogniser input that
        // matches no candidate.
        compose.onNode(isDialog()).performTouchInput { swipe(center.copy(x = center.x - 40f), center.copy(x = center.x + 40f)) }
        compose.onNodeWithText("Nhận dạng").performClick()
        waitText("Không nhận ra — vẽ rõ hơn thử lại")
        compose.onNodeWithText("Đóng").performClick()
        compose.onNode(isDialog()).assertDoesNotExist()
    }
}
