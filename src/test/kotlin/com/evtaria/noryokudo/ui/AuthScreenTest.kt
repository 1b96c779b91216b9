/*
 * Shows AuthScreen in a bare activity against the Backend server started per test, and drives it
 * as a user would: text fields by their label, buttons by their text. Accounts registered directly
 * through NoryokudoApi act as accounts made on another device. Success shows through the onDone
 * callback setting done, and through SessionStore.user. The cases are registration, a taken email,
 * a wrong password, a device conflict settled by a one-time code, and a password reset.
 */
package com.evtaria.noryokudo.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.evtaria.noryokudo.Backend
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.SessionStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AuthScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Set only by AuthScreen's completion callback; tests poll it for up to 8 seconds.
     */
    private var done = false

    @Before fun up() {
        Backend.start()
        rule.setContent { AuthScreen { done = true } }
    }
    @After fun down() = Backend.stop()

    /**
     * Matches the one editable node whose text or label is the given label; performTextInput adds
     * the text to what the field holds.
     */
    private fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
    /**
     * When several nodes share the text, the last one is clicked.
     */
    private fun tap(text: String) = rule.onAllNodesWithText(text).onLast().performClick()
    /**
     * Waits up to 8 seconds for any node that contains the text as a substring.
     */
    private fun await(text: String) = rule.waitUntil(8000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /** An account made on another device, not signed in here. */
    private fun account(email: String = Backend.newEmail()) = runBlocking { NoryokudoApi.register(email, "matkhau1", "An") }
    private fun login(email: String, password: String) { type("Email", email); type("Mật khẩu", password); tap("Đăng nhập") }
    /** The dev code that the screen shows as its hint. */
    private fun devCode(): String = rule.onNodeWithText("Mã thử nghiệm", substring = true).fetchSemanticsNode()
        .config[SemanticsProperties.Text].joinToString().substringAfter(": ")

    @Test fun registerSignsInWithoutGoogle() {
        rule.onNodeWithText("Đăng nhập với Google").assertDoesNotExist()
        tap("Đăng ký")
        type("Họ tên", "Lan"); type("Email", "lan@example.vn"); type("Mật khẩu", "matkhau1")
        tap("Tạo tài khoản")
        rule.waitUntil(8000) { done }
        assertEquals("Lan", SessionStore.user.value?.name)
    }

    /**
     * The server's taken-email message is shown, no device-conflict prompt appears, and nobody is
     * signed in.
     */
    @Test fun registeringATakenEmailShowsTheMessageNotADeviceConflict() {
        val u = account()
        tap("Đăng ký")
        type("Họ tên", "Lan"); type("Email", u.email); type("Mật khẩu", "matkhau1")
        tap("Tạo tài khoản")
        await("Email đã được đăng ký")
        rule.onNodeWithText("Tiếp tục").assertDoesNotExist()
        assertEquals(null, SessionStore.user.value)
    }

    @Test fun wrongPasswordShowsServerMessage() {
        val u = account()
        login(u.email, "sai")
        await("Email hoặc mật khẩu không đúng")
        assertEquals(null, SessionStore.user.value)
    }

    @Test fun deviceConflictThenOtp() {
        val u = account()
        // Changing the stored device id makes this login come from a device other than the one the
        // account knows, so the server reports a conflict.
        RuntimeEnvironment.getApplication().getSharedPreferences("noryokudo.session", 0).edit().putString("device_id", "phone-2").commit()
        login(u.email, "matkhau1")
        await("Nếu tiếp tục")
        tap("Tiếp tục")
        await("Mã thử nghiệm")
        type("Mã xác thực", devCode())
        tap("Xác nhận")
        rule.waitUntil(8000) { done }
        assertEquals(true, SessionStore.user.value?.emailVerified)
        // Afterwards the server lists only phone-2 for the account; toString on a JSON element
        // keeps its quotes, hence the trim.
        assertEquals(listOf("phone-2"), runBlocking { NoryokudoApi.devices(u.email) }.map { it["device_id"].toString().trim('"') })
    }

    /**
     * The reset flow starts from the email typed on the login form; only the server login with the
     * new password proves that the reset took effect.
     */
    @Test fun forgotPasswordThenLogin() {
        val u = account()
        type("Email", u.email)
        tap("Quên mật khẩu?")
        tap("Gửi mã")
        await("Mã thử nghiệm")
        type("Mã đặt lại", devCode())
        type("Mật khẩu mới", "matkhau2")
        tap("Đặt lại mật khẩu")
        await("Đã đặt lại mật khẩu")
        assertTrue(runBlocking { NoryokudoApi.login(u.email, "matkhau2").email == u.email })
    }
}
