/*
 * Tests ReviewScreen with one due vocab card, v1 (食べる), seeded into a fresh vault after signing up
 * on Backend. Setup order matters: the stores and the vault come before signUp, and the card is
 * upserted before the view model is built. Each test opens the screen and waits for the card, acts
 * through the UI, then checks the vault through state() and the server through serverCards() or
 * StubServer.reports. waitFor idles the main looper on every poll, because the view model's work
 * queued there does not run otherwise.
 */
package com.evtaria.noryokudo.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.evtaria.noryokudo.Backend
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.LessonItems
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.SessionStore
import com.evtaria.noryokudo.core.StreakStore
import com.evtaria.noryokudo.core.SyncPushRequest
import com.evtaria.noryokudo.core.SyncReviewLog
import com.evtaria.noryokudo.core.SyncStore
import com.evtaria.noryokudo.core.Vault
import com.evtaria.noryokudo.server.StubServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** ReviewScreen(vm, onBack) as AppNav shows it, against the server in stubs/ and the native vault. */
@RunWith(RobolectricTestRunner::class)
class ReviewScreenTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var vm: AppViewModel

    @Before fun up() = runBlocking {
        Backend.start()
        StreakStore.init(RuntimeEnvironment.getApplication()); LessonItems.init(RuntimeEnvironment.getApplication())
        Vault.init(tmp.root.resolve("vault.sqlite").path)
        Backend.signUp()
        Vault.upsert("vocab", "v1", "食べる", "たべる", "thực", "ăn", "N5")
        vm = AppViewModel()
    }

    @After fun down() = Backend.stop()

    private fun open() {
        rule.setContent { ReviewScreen(vm, onBack = {}) }
        // The screen is ready once the seeded term is shown.
        waitFor { has("食べる") }
    }

    private fun has(text: String) = rule.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()
    // The view model's work runs on the main looper, which Compose's test clock does not drive.
    private fun waitFor(cond: () -> Boolean) = rule.waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    /**
     * Null when the card is not in the vault, which the delete test relies on.
     */
    private fun state() = runBlocking { Vault.state("vocab", "v1") }
    /**
     * Pushes no logs and no cards, so the reply only reflects what the server already holds for
     * this user.
     */
    private fun serverCards() = runBlocking { NoryokudoApi.syncPush(SyncPushRequest("c", SessionStore.userId, null, emptyList(), emptyList())) }

    @Test fun rateGoodWithDayPreviewReviewsSyncsAndCounts() {
        open()
        rule.onNodeWithText("Lật thẻ").performClick()
        // Flipping shows the interval preview for each rating; for this new card, Good shows 3
        // days.
        waitFor { has("3 ngày") }
        rule.onNodeWithText("Tốt").performClick()
        waitFor { has("Xong phiên ôn tập") && state()!!.reps == 1L }
        // dueUnix is in seconds, so the current time is divided by 1000. Due must be more than 2
        // days away, consistent with the 3-day preview.
        assertTrue(state()!!.dueUnix > System.currentTimeMillis() / 1000.0 + 2 * 86400)
        // One review counts once toward today's streak total.
        waitFor { StreakStore.todayCount.value == 1 }
        // The queued log went up at once (signed in): the server holds the card as reviewed once.
        waitFor { SyncStore.pending.value.isEmpty() }
        // The server must hold exactly one card, vocab:v1, with reps 1.
        assertEquals(listOf("vocab:v1" to 1), serverCards().updatedCards.map { it.itemKey to it.reps })
    }

    @Test fun quizPickReviewsTheCard() {
        open()
        rule.onNodeWithText("Trắc nghiệm").performClick()
        // Picking the correct meaning in the quiz counts as a review and ends the one-card
        // session.
        rule.onNodeWithText("ăn").performClick()
        waitFor { state()!!.reps == 1L && has("Xong phiên ôn tập") }
    }

    @Test fun lessonPickerLoadsThatLessonsDeck() {
        val first = runBlocking { NoryokudoApi.lessonWorkspace("jlpt-n5", 1) }.vocab.first()
        open()
        // Lessons are loaded explicitly so the picker has entries to show.
        vm.loadLessons()
        waitFor { vm.lessons.isNotEmpty() }
        rule.onNodeWithText("Chọn bài").performClick()
        rule.onNodeWithText("Bài 1").performClick()
        waitFor { has(first.expr) && has("Bài 1") }
        // Loading the lesson deck upserts its vocab into the vault with the meaning from the
        // workspace.
        assertEquals(first.meaning, runBlocking { Vault.state("vocab", first.id) }!!.meaningVi)
    }

    // At the project's 411dp width a text field in a dialog never lets Compose idle under Robolectric.
    @Config(qualifiers = "w320dp-h800dp")
    @Test fun cardMenuReportsWithTheChosenReason() {
        open()
        rule.onNodeWithContentDescription("Tuỳ chọn thẻ").performClick()
        rule.onNodeWithText("Báo câu sai").performClick()
        rule.onNodeWithText("Câu ví dụ sai hoặc không tự nhiên").performClick()
        rule.onNodeWithText("Ghi chú cho tác giả (nghĩa đúng, ví dụ…)").performTextInput("ví dụ khác")
        rule.onNodeWithText("Gửi báo cáo").performClick()
        waitFor { has("Đã gửi báo cáo — cảm ơn bạn đóng góp!") }
        // single() fails unless exactly one report reached the server.
        val r = StubServer.reports.single()
        // The issue code comes from the chosen reason, the content id is kind:id, and the user id
        // comes from the session.
        assertEquals(listOf("wrong_example", "vocab:v1", "ví dụ khác", SessionStore.userId),
            listOf("issue", "contentId", "note", "userId").map { r[it]!!.jsonPrimitive.content })
    }

    @Config(qualifiers = "w320dp-h800dp")
    @Test fun doneClosesTheSentReportWithoutSendingAgain() {
        open()
        rule.onNodeWithContentDescription("Tuỳ chọn thẻ").performClick()
        rule.onNodeWithText("Báo câu sai").performClick()
        // Sends with whatever reason the dialog starts with; none is picked here.
        rule.onNodeWithText("Gửi báo cáo").performClick()
        waitFor { has("Xong") }
        rule.onNodeWithText("Xong").performClick()
        waitFor { !has("Báo câu sai") }
        // Done only closes the dialog, so the server still holds a single report.
        assertEquals(1, StubServer.reports.size)
    }

    @Test fun cardMenuDeletesOnServerAndInVault() {
        // The server holds the card from another device's review; this vault still has it due.
        runBlocking { NoryokudoApi.syncPush(SyncPushRequest("c", SessionStore.userId, null,
            listOf(SyncReviewLog("l1", "vocab:v1", "good", "2026-01-01T00:00:00Z")), emptyList())) }
        // The server already holds vocab:v1 from the review pushed above, while the local vault
        // still has the card due.
        open()
        rule.onNodeWithContentDescription("Tuỳ chọn thẻ").performClick()
        rule.onNodeWithText("Xoá").performClick()
        waitFor { state() == null && has("Hết thẻ đến hạn") }
        val sync = serverCards()
        // After deletion the server returns no updated cards and lists vocab:v1 as deleted.
        assertTrue(sync.updatedCards.isEmpty())
        assertEquals(listOf("vocab:v1"), sync.deletedCards)
    }

    @Test fun hiddenMeaningIsSavedAndRevealsOnTap() {
        open()
        rule.onNodeWithContentDescription("Gợi ý ghi nhớ").performClick()
        rule.onNodeWithText("Ẩn nghĩa").performClick()
        rule.onNodeWithText("Lật thẻ").performClick()
        rule.onNodeWithContentDescription("Nghĩa đang ẩn — chạm để hiện").performClick()
        // One tap reveals the hidden meaning, so the hidden-meaning control is gone afterwards.
        rule.onNodeWithContentDescription("Nghĩa đang ẩn — chạm để hiện").assertDoesNotExist()
        // The hide-meaning choice is stored in the nk_prefs shared preferences under
        // hint_hide_meaning.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("nk_prefs", 0).getBoolean("hint_hide_meaning", false))
    }
}
