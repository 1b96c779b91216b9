/*
 * Drives the settings screen under Robolectric against a Backend that is started and signed up
 * afresh before each test and stopped after it. Each test renders SettingsScreen with a new
 * AppViewModel and clicks and types by visible labels. It then polls with await until the session
 * store, the local vault, the preferences or a direct API call shows the result. Where a check
 * needs the server's view, such as a refused old password or a revoked device, the test calls
 * NoryokudoApi itself rather than trusting the screen.
 */
package com.evtaria.noryokudo.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.evtaria.noryokudo.Backend
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.ApiException
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.Prefs
import com.evtaria.noryokudo.core.SessionStore
import com.evtaria.noryokudo.core.UserDTO
import com.evtaria.noryokudo.core.Vault
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Narrow: a text field in a dialog never idles under Robolectric on wider screens.
@Config(qualifiers = "w320dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * Hosts the composition in a plain ComponentActivity; open() must run before any tap or type,
     * since nothing is on screen until then.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var user: UserDTO

    @Before fun up() {
        Backend.start()
        // Kept for its email, which the login and device checks pair with the password matkhau1
        // that these tests assume the sign-up set.
        user = Backend.signUp()
    }
    private fun open() = rule.setContent { SettingsScreen(AppViewModel()) }
    @After fun down() = Backend.stop()

    /**
     * Clicks the last node whose text is exactly this label. The scroll is tried first and its
     * failure ignored, since performScrollTo throws on a node with no scrollable parent.
     */
    private fun tap(text: String) = rule.onAllNodesWithText(text).onLast().also { runCatching { it.performScrollTo() } }.performClick()
    /**
     * Finds the editable node whose texts include the label and clears it before typing, so the
     * field ends up holding only the new text.
     */
    private fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).run { performTextClearance(); performTextInput(text) }
    /** The view model's work runs on the main looper, which the compose clock does not drive. */
    private fun await(ms: Long = 8000, cond: () -> Boolean) = rule.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    /**
     * Matches substrings, so shown("không") in voucherRefused passes on any message containing
     * that word.
     */
    private fun shown(text: String) = await { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * True only when the call throws ApiException; a success or any other exception gives false.
     */
    private fun refused(block: suspend () -> Unit) = runCatching { runBlocking { block() } }.exceptionOrNull() is ApiException

    @Test fun profileName() {
        open()
        tap("Sửa hồ sơ"); type("Họ tên", "Bình"); tap("Lưu")
        // The local session updates first; the fresh login then shows that the server stored the
        // name too.
        await { SessionStore.user.value?.name == "Bình" }
        assertEquals("Bình", runBlocking { NoryokudoApi.login(user.email, "matkhau1") }.name)
    }

    @Test fun passwordChangeRefusesTheOldOne() {
        open()
        tap("Đổi mật khẩu"); type("Mật khẩu cũ", "matkhau1"); type("Mật khẩu mới", "matkhau9"); tap("Lưu")
        // The session is expected to end after the change, so the test waits for the user to clear
        // before trying the old password.
        await { SessionStore.user.value == null }
        assertTrue(refused { NoryokudoApi.login(user.email, "matkhau1") })
    }

    @Test fun devicesRevoke() {
        // The same account signed in on an iPhone, which an Android sign-in leaves in place.
        (URL("${NoryokudoApi.base}/auth/login").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", "application/json")
            outputStream.write("""{"email":"${user.email}","password":"matkhau1","device_id":"iphone","device_type":"ios","force_replace":false}""".toByteArray())
            assertEquals(200, responseCode)
        }
        open()
        shown("Thu hồi")
        tap("Thu hồi")
        // The id's string form may keep its JSON quotes, hence the trim; the poll ends once no
        // listed device is the iPhone.
        await { runBlocking { NoryokudoApi.devices(user.email) }.none { it["device_id"].toString().trim('"') == "iphone" } }
    }

    @Test fun voucherRefused() {
        open()
        tap("Mã VIP"); type("Mã voucher", "NORYOKUDO-2099"); tap("Đổi mã")
        shown("không")
        // Uses assertEquals with false rather than assertFalse, so a missing user (null) fails as
        // well.
        assertEquals(false, SessionStore.user.value?.isVip)
    }

    @Test fun themeAndGlossPersist() {
        open()
        tap("Tối"); tap("English")
        Prefs.init(RuntimeEnvironment.getApplication())
        assertEquals(Prefs.THEME_DARK to "en", Prefs.themePref.value to Prefs.glossLang.value)
    }

    @Test fun resetProgress() = runBlocking {
        Vault.init(RuntimeEnvironment.getApplication().filesDir.resolve("reset.sqlite").path)
        // One reviewed card, so an empty vault afterwards shows that the reset happened.
        Vault.review("vocab", "v-1", "学生", "N5", 3)
        open()
        // The first tap opens the confirmation and the second confirms; because matching is exact,
        // "Đặt lại" does not hit the longer label.
        tap("Đặt lại tiến độ học"); tap("Đặt lại")
        await { runBlocking { Vault.all() }.isEmpty() }
    }

    @Test fun deleteAccountThenLoginRefused() {
        open()
        tap("Xoá tài khoản"); type("Mật khẩu", "matkhau1"); tap("Xoá")
        await { SessionStore.user.value == null }
        assertTrue(refused { NoryokudoApi.login(user.email, "matkhau1") })
    }

    @Test fun signOut() {
        open()
        tap("Đăng xuất")
        await { SessionStore.user.value == null }
        assertNull(SessionStore.token)
    }
}
