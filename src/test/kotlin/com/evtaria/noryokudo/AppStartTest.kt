/*
 * Robolectric UI tests that launch MainActivity against the local test backend and check which
 * screens appear. `shown` waits up to 10 s for any node containing the text, and `tap` clicks the
 * last node with exactly that text.
 */
package com.evtaria.noryokudo

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createEmptyComposeRule()
    @Before fun up() { Backend.start() }
    @After fun down() = Backend.stop()

    private fun link(host: String) = Intent(Intent.ACTION_VIEW, Uri.parse("noryokudo://$host"))
    /**
     * The compose rule's waitUntil throws on timeout, so a screen that never appears fails the
     * test here.
     */
    private fun shown(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * When several nodes carry the same text, the one last in the semantics tree is clicked.
     */
    private fun tap(text: String) = rule.onAllNodesWithText(text).onLast().performClick()

    /**
     * The app must start on the sign-in screen; registration through the form must then land in
     * the main shell, whose five labels are all awaited.
     */
    @Test fun startsSignedOutThenRegistersIntoTheShell() {
        assertTrue(RuntimeEnvironment.getApplication() is NoryokudoApp)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        shown("Quên mật khẩu?")
        tap("Đăng ký")
        rule.onNode(hasSetTextAction() and hasText("Họ tên")).performTextInput("Lan")
        rule.onNode(hasSetTextAction() and hasText("Email")).performTextInput(Backend.newEmail())
        rule.onNode(hasSetTextAction() and hasText("Mật khẩu")).performTextInput("matkhau1")
        tap("Tạo tài khoản")
        listOf("Khóa học", "Ôn tập", "Từ điển", "Thi thử", "Thêm").forEach(::shown)
    }

    @Test fun deepLinksOpenTheirScreens() {
        // Signed in before launch so the activity opens on the linked screen rather than on
        // sign-in.
        Backend.signUp()
        val activity = Robolectric.buildActivity(MainActivity::class.java, link("review")).setup()
        shown("Hết thẻ đến hạn")
        // Later links are delivered to the same running activity through newIntent.
        activity.newIntent(link("passive"))
        shown("Học thụ động")
        activity.newIntent(link("vip"))
        shown("VIP th\u00e1ng")
    }
}
