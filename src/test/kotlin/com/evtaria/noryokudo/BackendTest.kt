/*
 * Robolectric tests that call NoryokudoApi and the app's stores against the local server that
 * Backend starts before each test. They check status codes, payload fields and sync round-trips.
 * `apiError` turns an expected failure into its ApiException, and `session` writes straight into
 * the app's session preferences.
 */
package com.evtaria.noryokudo

import com.evtaria.noryokudo.core.AccountState
import com.evtaria.noryokudo.core.ApiException
import com.evtaria.noryokudo.core.KanjiStrokeStore
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.SavedItemDTO
import com.evtaria.noryokudo.core.SavedStore
import com.evtaria.noryokudo.core.SessionStore
import com.evtaria.noryokudo.core.SyncPushRequest
import com.evtaria.noryokudo.core.SyncStore
import com.evtaria.noryokudo.core.WrongBook
import com.evtaria.noryokudo.server.StubServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BackendTest {
    @Before fun up() { Backend.start() }
    @After fun down() = Backend.stop()

    /**
     * Fails with "no ApiException" both when the block succeeds and when it throws some other
     * type, since `as?` yields null.
     */
    private fun apiError(block: suspend () -> Unit): ApiException =
        runCatching { runBlocking { block() } }.exceptionOrNull() as? ApiException ?: error("no ApiException")

    /**
     * commit() writes synchronously, so the value is in place before the next API call reads it.
     */
    private fun session(key: String, value: String) = RuntimeEnvironment.getApplication()
        .getSharedPreferences("noryokudo.session", 0).edit().putString(key, value).commit()

    @Test fun accountsDevicesAndVip() = runBlocking {
        // Registered on this device without signing in here, so no background sync holds its token.
        val u = NoryokudoApi.register(Backend.newEmail(), "matkhau1", "An")
        assertNotNull(u.sessionToken)
        // A different device id makes the following login come from a second device while the
        // account is tied to the first.
        session("device_id", "second-phone")
        val conflict = apiError { NoryokudoApi.login(u.email, "matkhau1", forceReplace = false) }
        // The conflict body must name the device already holding the session.
        assertEquals(409, conflict.code)
        val body = NoryokudoApi.json.parseToJsonElement(conflict.body).jsonObject
        assertEquals("robolectric", body["existing_device_name"]?.jsonPrimitive?.content)
        // forceReplace lets the login succeed, and the device list must then hold only the new
        // device.
        SessionStore.signIn(NoryokudoApi.login(u.email, "matkhau1", forceReplace = true))
        assertEquals(listOf("second-phone"), NoryokudoApi.devices(u.email).map { it["device_id"]!!.jsonPrimitive.content })
        // A JSON boolean prints as false, so the comparison is on its text.
        assertEquals("false", NoryokudoApi.vipStatus(u.email)["is_vip"].toString())
        val r = NoryokudoApi.redeemVip(u.email, "NORYOKUDO-VIP-365")
        assertEquals("false", r["success"].toString())
        assertEquals("false", r["is_vip"].toString())
        assertEquals(401, apiError { NoryokudoApi.login(u.email, "sai-mat-khau") }.code)
    }

    /**
     * The server returns each code in `dev_code`. Prefixing "x" gives a wrong code, which must be
     * rejected with 400 before the real one is accepted.
     */
    @Test fun emailCodesAndPasswordReset() = runBlocking {
        val u = Backend.signUp()
        val otp = NoryokudoApi.sendVerificationCode(u.email)["dev_code"]!!.jsonPrimitive.content
        assertEquals(400, apiError { NoryokudoApi.verifyEmailCode(u.email, "x$otp") }.code)
        NoryokudoApi.verifyEmailCode(u.email, otp)
        assertEquals(true, NoryokudoApi.login(u.email, "matkhau1").emailVerified)
        val code = NoryokudoApi.forgotPassword(u.email)["dev_code"]!!.jsonPrimitive.content
        assertEquals(400, apiError { NoryokudoApi.resetPassword(u.email, "x$code", "matkhau2") }.code)
        NoryokudoApi.resetPassword(u.email, code, "matkhau2")
        // After the reset the old password must fail with 401 and the new one must work.
        assertEquals(401, apiError { NoryokudoApi.login(u.email, "matkhau1") }.code)
        assertEquals(u.email, NoryokudoApi.login(u.email, "matkhau2").email)
    }

    @Test fun lessonsSearchAndExam() = runBlocking {
        val course = NoryokudoApi.courses().first { it.level == "N5" }
        val lessons = NoryokudoApi.courseLessons(course.id)
        assertEquals(course.totalLessons, lessons.size)
        val ws = NoryokudoApi.lessonWorkspace(course.id, lessons.first().lessonNo)
        assertTrue(ws.vocab.isNotEmpty() && ws.kanji.isNotEmpty() && ws.grammar.isNotEmpty() && ws.quiz.isNotEmpty())
        assertNotNull(ws.reading)
        // Every quiz answer index must point inside its option list.
        ws.quiz.forEach { assertTrue(it.correct in it.options.indices) }
        val review = NoryokudoApi.lessonWorkspace(course.id, lessons.first { it.isReviewBlock }.lessonNo)
        // The review-block lesson must contain all vocabulary of the first lesson.
        assertTrue(review.vocab.map { it.id }.containsAll(ws.vocab.map { it.id }))
        assertEquals(404, apiError { NoryokudoApi.lessonWorkspace(course.id, 99) }.code)

        assertEquals("日本", NoryokudoApi.searchVocab("にほん").first().expression)
        assertTrue(NoryokudoApi.searchVocab("", level = "N4").all { it.level == "N4" })
        assertEquals(listOf("握"), NoryokudoApi.searchKanji("握").map { it.ch })
        assertEquals(listOf("扌", "屋"), NoryokudoApi.searchKanji("握").first().radicalBreakdown.map { it.ch })
        assertEquals("〜たことがある", NoryokudoApi.searchGrammar("たことがある").first().pattern)

        // A 4-question N5 grammar exam; the question about がくせい must have は as its correct option.
        val exam = NoryokudoApi.generateExam("N5", 4, "grammar")
        assertEquals(4, exam.size)
        assertEquals("は", exam.first { "がくせい" in it.question }.let { it.options[it.correctIndex] })
    }

    @Test fun savedWrongBookAndStateRoundTrip() {
        // Another device saved 水 before this one signs in: the sign-in's sync brings it, a local save goes up.
        val u = runBlocking { NoryokudoApi.register(Backend.newEmail(), "matkhau1", "An") }
        val uid = u.email
        // The session token is stored before the server-side save, so the account already holds 水
        // when sign-in happens.
        session("session_token", u.sessionToken!!)
        runBlocking { NoryokudoApi.savedPush(uid, listOf(SavedItemDTO("kanji:水", "kanji", "水", "水"))) }
        SessionStore.signIn(u)
        SavedStore.toggle("vocab", "v-2", "学生", "がくせい", "học sinh", "N5")
        // Sync runs in the background, so the test polls until 水 is local and the server holds
        // both items.
        assertTrue(Backend.waitUntil {
            SavedStore.isSaved("kanji", "水") && NoryokudoApi.savedPull(uid).map { it.id }.toSet() == setOf("kanji:水", "vocab:v-2")
        })

        val q = runBlocking { NoryokudoApi.generateExam("N5", 2, "grammar") }
        // (correctIndex + 1) % size always picks a wrong option; with 4 options and correct 3 it
        // picks 0. Both questions must therefore reach the server's wrong-answer book.
        WrongBook.record(q, q.associate { it.id to (it.correctIndex + 1) % it.options.size })
        assertTrue(Backend.waitUntil { NoryokudoApi.wrongbookPull(uid).map { it.question.id }.toSet() == q.map { it.id }.toSet() })

        var streak = JsonPrimitive(7)
        // The getter and setter let AccountState read and write the local value during sync.
        AccountState.register("streak", { streak }, { streak = it as JsonPrimitive })
        AccountState.changed("streak")
        runBlocking { AccountState.sync() }
        // The server keeps each state entry as a value with an updatedAt stamp.
        val e = runBlocking { NoryokudoApi.statePull(uid) }["entries"]!!.jsonObject["streak"]!!.jsonObject
        assertEquals("7", e["value"].toString())
        assertNotNull(e["updatedAt"])
        // A value pushed from elsewhere must be written into the local variable by the next sync.
        runBlocking { NoryokudoApi.statePush(uid, buildJsonObject { put("streak", JsonPrimitive(9)) }) }
        runBlocking { AccountState.sync() }
        assertEquals(JsonPrimitive(9), streak)
    }

    @Test fun syncPushDropsAcceptedLogs() = runBlocking {
        val uid = Backend.signUp().email
        // Two reviews of one card: the push must empty the queue and record a sync time.
        SyncStore.enqueue("vocab:v-1", "good")
        SyncStore.enqueue("vocab:v-1", "again")
        SyncStore.push()
        assertTrue(SyncStore.pending.value.isEmpty())
        assertNotNull(SessionStore.lastSyncedAt)
        // An empty push returns the server's card, whose counts show both reviews and one lapse.
        val card = NoryokudoApi.syncPush(SyncPushRequest("c", uid, null, emptyList(), emptyList())).updatedCards.single()
        assertEquals("vocab:v-1", card.itemKey)
        assertEquals(2 to 1, card.reps to card.lapses)
    }

    @Test fun expiredSessionSignsOut() = runBlocking {
        val u = Backend.signUp()
        assertEquals(u.email, SessionStore.userId)
        // A zero TTL expires the session at once; the API must answer 401 and the app must sign
        // out.
        StubServer.sessionTtl = Duration.ZERO
        try {
            assertEquals(401, apiError { NoryokudoApi.vipStatus(u.email) }.code)
            assertFalse(SessionStore.userId.isNotEmpty())
        } finally { StubServer.sessionTtl = Duration.ofDays(30) }
    }

    /**
     * Stroke data come from the packages served under the test server's npm path.
     */
    @Test fun strokesComeFromTheServedPackages() = runBlocking {
        val d = KanjiStrokeStore.strokes("日")!!
        assertEquals(4, d.strokeCount)
        assertEquals(4, d.medians.size)
    }
}
