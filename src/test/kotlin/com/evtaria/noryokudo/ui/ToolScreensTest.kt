/*
 * Robolectric UI tests for the diagnostic quiz, pronunciation practice, saved items, the kanji
 * worksheet and the paywall, each run with a freshly started Backend and a newly signed-up user.
 * Each screen gets a new AppViewModel and is driven through tap and shown by its visible labels.
 * Where a check needs data the screen does not show, the test reads it from NoryokudoApi,
 * SavedStore, SessionStore or the shadowed Android services. Speech recognition and sharing are
 * faked through Robolectric shadows: a registered recognition service fed scripted results, and
 * the recorded chooser activity.
 */
package com.evtaria.noryokudo.ui

import android.Manifest
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.evtaria.noryokudo.Backend
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.SavedStore
import com.evtaria.noryokudo.core.SessionStore
import java.io.File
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
import org.robolectric.shadows.ShadowSpeechRecognizer

/**
 * There is no class-level size qualifier: only the tests annotated with w320dp-h891dp run on the
 * narrow screen.
 */
@RunWith(RobolectricTestRunner::class)
class ToolScreensTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Before fun up() { Backend.start(); Backend.signUp() }
    @After fun down() = Backend.stop()

    /**
     * hasText matches a node's whole text, not a part of it, and the first of several matches is
     * taken.
     */
    private fun ComposeTestRule.onNodeWithTextFirst(t: String) = onAllNodes(hasText(t)).onFirst()
    /**
     * The scroll fails on nodes with no scrollable parent; that failure is swallowed and the click
     * still happens.
     */
    private fun tap(text: String) =
        rule.onNodeWithTextFirst(text).apply { runCatching { performScrollTo() } }.performClick()
    /**
     * waitUntil throws on timeout, so a label that never appears fails the test.
     */
    private fun shown(text: String, ms: Long = 5000) =
        rule.waitUntil(ms) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun diagnosticQuizEndsInPrescriptions() {
        // Fetched directly so the test knows each question's options, answer and prescription
        // before the screen shows them.
        val qs = runBlocking { NoryokudoApi.rootBottlenecks() }
        rule.setContent { DiagnosticScreen(AppViewModel()) }
        shown("Câu 1/${qs.size}")
        // Always picks the first option, and only the last question gets the result button. With
        // three questions the taps run: option, next, option, next, option, result.
        qs.forEachIndexed { i, q -> tap(q.options[0]); tap(if (i + 1 < qs.size) "Câu tiếp →" else "Xem kết quả →") }
        val wrong = qs.filter { it.options[0] != it.answer }
        // Without a wrong pick no prescription would be listed, so the test requires at least one.
        assertTrue(wrong.isNotEmpty())
        // The score reads right/total: 5 questions with 2 wrong gives "3/5".
        shown("${qs.size - wrong.size}/${qs.size}")
        wrong.forEach { rule.onNodeWithTextFirst(it.prescription).assertExists() }
    }

    @Test fun pronunciationScoresTheRecognisersTranscript() {
        val app = rule.activity.application
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // RECORD_AUDIO plus a resolvable RecognitionService let the screen create a
        // SpeechRecognizer under Robolectric.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "rec"; name = "Rec" } })
        rule.setContent { PronunciationScreen(AppViewModel()) }
        // The mic is the clickable node without Text semantics, which makes it an icon-only
        // button.
        rule.onNode(hasClickAction() and SemanticsMatcher("mic") { SemanticsProperties.Text !in it.config }).performClick()
        shown("Đang nghe… nói: きって")
        val rec = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        rec.triggerOnRmsChanged(8f)
        // Delivers the transcript キテ, which lacks the small っ of the prompt, so feedback about the
        // missing stop is expected.
        rec.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("キテ")) })
        shown("Thiếu âm ngắt 「っ」 — giữ lặng 1 phách")
        rule.onNodeWithTextFirst("Nghe được: キテ").assertExists()
        rule.onNodeWithTextFirst("Âm ngắt 「っ」").assertExists()
        // rec still refers to the first recogniser, because this second tap creates another one.
        rule.onNode(hasClickAction() and SemanticsMatcher("mic") { SemanticsProperties.Text !in it.config }).performClick()
        shown("Đang nghe… nói: きって")
        assertTrue(rec.isDestroyed)   // a new take releases the last recogniser
    }

    // A text field in a dialog never idles under Robolectric on screens wider than 320dp
    // (robolectric/robolectric#8460): the dialog tests keep the tall phone at 320dp.
    @Config(qualifiers = "w320dp-h891dp")
    @Test fun savedFiltersEditsNoteAndRemoves() {
        SavedStore.toggle("vocab", "食べる", "食べる", "たべる", "ăn")
        SavedStore.toggle("kanji", "日", "日", "NHẬT", "mặt trời")
        rule.setContent { SavedScreen(AppViewModel()) }
        tap("Kanji")
        // Waits for the vocab item to drop out, which shows that the Kanji filter applied.
        rule.waitUntil { rule.onAllNodes(hasText("食べる")).fetchSemanticsNodes().isEmpty() }
        rule.onNode(hasContentDescription("Sửa ghi chú")).performClick()
        shown("Ghi chú riêng")
        rule.onNode(hasSetTextAction()).performTextInput("hay gặp")
        tap("Lưu")
        // Checked right after the tap, with no wait.
        assertEquals("hay gặp", SavedStore.itemsOf("kanji").single().note)
        shown("📝 hay gặp")
        rule.onNode(hasContentDescription("Bỏ lưu")).performClick()
        shown("Chưa lưu mục nào")
        assertTrue(SavedStore.itemsOf("kanji").isEmpty())
    }

    @Test fun worksheetLockedForFreeUser() {
        var asked = false
        rule.setContent { WorksheetScreen(AppViewModel(), onNeedPro = { asked = true }) }
        // The fresh account is not VIP; the flag is read straight after the click, so onNeedPro
        // must be called during it.
        tap("Phiếu luyện viết kanji A4 VIP dành cho VIP")
        assertTrue(asked)
    }

    @Test fun worksheetExportsPdfThroughFileProvider() {
        SessionStore.updateVip(true, "2099-12-31T00:00:00Z")   // VIP set by test code alone
        rule.setContent { WorksheetScreen(AppViewModel()) }
        shown("Xuất PDF")
        tap("Xuất PDF")
        val app = shadowOf(rule.activity.application)
        // The PDF is produced after the click returns, so the test waits for the started activity,
        // which is the share chooser.
        rule.waitUntil(10_000) { app.peekNextStartedActivity() != null }
        val chooser = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the SEND intent, and that inner intent carries the MIME type and the
        // stream URI.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.evtaria.noryokudo.fileprovider/worksheets/kanji-worksheet-N5.pdf", uri.toString())
        // ISO_8859_1 maps each byte to one char, so binary content cannot break the text checks.
        val pdf = File(rule.activity.cacheDir, "worksheets/kanji-worksheet-N5.pdf").readText(Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF") && "/Count" in pdf)
    }

    @Config(qualifiers = "w320dp-h891dp")
    @Test fun paywallShowsNoProductsAndRefusesVoucher() {
        rule.setContent { PaywallDialog(onDismiss = {}) }
        // Waits up to 15 s; the plan button is then expected to be disabled, with no products on
        // offer.
        shown("VIP tháng", 15_000)
        rule.onNodeWithTextFirst("VIP tháng").assertIsNotEnabled()
        // buttons whose labels are hidden: restore, voucher, redeem (once a code is typed), close
        val hidden = hasClickAction() and isEnabled() and !hasSetTextAction() and SemanticsMatcher("hidden label") {
            it.config.getOrNull(SemanticsProperties.Text)?.map { t -> t.text } == listOf("")
        }
        // The index counts the matching buttons present at each query: 1 is the voucher button,
        // and once a code is typed the redeem button joins, so 2 is redeem.
        rule.onAllNodes(hidden)[1].performClick()
        rule.onNode(hasSetTextAction()).performTextInput("NORYOKUDO-VIP-365")
        rule.onAllNodes(hidden)[2].performClick()
        shown("Mã VIP không hợp lệ hoặc đã được sử dụng")
        // The !! fails the test if the session was lost.
        assertFalse(SessionStore.user.value!!.isVip)
    }
}
