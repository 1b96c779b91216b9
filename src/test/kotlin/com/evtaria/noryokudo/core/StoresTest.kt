/*
 * Exercises the app's singleton stores under Robolectric: sessions, preferences, state timestamps,
 * saved items, the wrong-answer book, the sync queue, streaks, exam history, lesson items and
 * passive cards. Because the stores are objects, their in-memory state carries across calls within
 * a test, and only an init call reloads them from disk. setUp points the API at a refused local
 * port before any store starts a sync, then inits every store and detaches the per-account stores
 * from any account. Several cases sign in as different emails to show which data follows the
 * account.
 */
package com.evtaria.noryokudo.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The stores write through SharedPreferences; each case re-inits a store to read its values back. */
@RunWith(RobolectricTestRunner::class)
class StoresTest {
    /**
     * Robolectric's application context; the preference files that the stores write live under it.
     */
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Opens a store's preference file by name, so a test can read or plant raw keys behind the
     * store's back.
     */
    private fun prefs(name: String) = ctx.getSharedPreferences(name, Context.MODE_PRIVATE)
    /**
     * A minimal email account; tests vary only the email, or copy it to add a token and theme.
     */
    private fun user(email: String) = UserDTO(1, email, "A", "N5", false, provider = "email")

    @Before fun setUp() {
        // Syncs kicked off by sign-in reach no server: this machine refuses at once.
        NoryokudoApi.base = "http://127.0.0.1:1/api/v1"
        // Init runs after the base is set, so any sync that a store starts at init also fails at
        // once.
        listOf(SessionStore::init, Prefs::init, AccountState::init, SavedStore::init, WrongBook::init,
            StreakStore::init, ExamHistory::init, LessonItems::init, PassiveStore::init).forEach { it(ctx) }
        // Without an account, SavedStore and WrongBook use unsuffixed keys, as the wrongbook
        // test's entries_json_ key shows.
        SavedStore.configure(null); WrongBook.configure(null)
    }

    /**
     * Sign-in persists the user and token, and it sets the theme from the user: fuji-dark reads
     * back as Prefs.THEME_DARK. Sign-out clears both, but the device id survives.
     */
    @Test fun sessionSignInPersistsAndSignOutKeepsDeviceId() {
        val device = SessionStore.deviceId
        val u = user("a@x").copy(sessionToken = "t1", themePref = "fuji-dark")
        SessionStore.signIn(u)
        // Re-initing proves the values come from disk and not from memory.
        SessionStore.init(ctx); Prefs.init(ctx)
        assertEquals(u, SessionStore.user.value)
        assertEquals("t1", SessionStore.token)
        assertEquals(Prefs.THEME_DARK, Prefs.themePref.value)
        SessionStore.signOut(); SessionStore.init(ctx)
        assertNull(SessionStore.user.value)
        assertNull(SessionStore.token)
        assertEquals(device, SessionStore.deviceId)
    }

    @Test fun prefsPersistAndExportAppliesBack() {
        // A focus pace of 9 reads back as 2, so the setter does not store its argument unchanged.
        Prefs.setGlossLang("en"); Prefs.setFocusPace(9); Prefs.setCourse("N3", "jlpt-n3")
        val exported = Prefs.exportJson()
        Prefs.init(ctx)
        assertEquals(listOf("en", 2, mapOf("N3" to "jlpt-n3")),
            listOf(Prefs.glossLang.value, Prefs.focusPace.value, Prefs.courseChoice.value))
        // Wiping nk_prefs brings glossLang back to its default of vi; applyRemote with the earlier
        // export then restores all three values.
        prefs("nk_prefs").edit().clear().commit(); Prefs.init(ctx)
        assertEquals("vi", Prefs.glossLang.value)
        Prefs.applyRemote(exported); Prefs.init(ctx)
        assertEquals(listOf("en", 2, mapOf("N3" to "jlpt-n3")),
            listOf(Prefs.glossLang.value, Prefs.focusPace.value, Prefs.courseChoice.value))
    }

    /**
     * Each Prefs change stamps its section, here prefs, in nk_state_ts and counts as pending. When
     * the stored _user is not the signed-in email, sync drops the stamps, records the new user and
     * leaves nothing pending.
     */
    @Test fun accountStateStampsChangesAndDropsThemOnAccountSwitch() = runBlocking {
        val ts = prefs("nk_state_ts")
        Prefs.setGlossLang("en")
        assertTrue(ts.getLong("prefs", 0L) > 0L)
        assertTrue(AccountState.pendingCount() > 0)
        SessionStore.signIn(user("b@x"))
        // Plants a different earlier owner after sign-in, so that sync sees an account switch.
        ts.edit().putString("_user", "a@x").commit()
        AccountState.sync()
        assertEquals(0L, ts.getLong("prefs", 0L))
        assertEquals("b@x", ts.getString("_user", null))
        assertEquals(0, AccountState.pendingCount())
    }

    /**
     * toggle returns true when it saves and false when it removes; a removal is remembered as
     * type:key in a set named deleted_ids_ plus the account email.
     */
    @Test fun savedStoreTogglePersistsAndRemembersRemovalPerAccount() {
        SavedStore.configure("a@x")
        assertTrue(SavedStore.toggle("kanji", "木", "木"))
        SavedStore.init(ctx)
        assertTrue(SavedStore.isSaved("kanji", "木"))
        assertFalse(SavedStore.toggle("kanji", "木", "木"))
        SavedStore.init(ctx)
        assertTrue(SavedStore.items.value.isEmpty())
        assertEquals(setOf("kanji:木"), prefs("noryokudo.saved").getStringSet("deleted_ids_a@x", null))
    }

    /**
     * Seeds one old entry for question 0 under the account-less key, then records 300 newer
     * mistakes.
     */
    @Test fun wrongBookCapsAtNewest300AndDropsAnsweredRight() {
        prefs("noryokudo.wrongbook").edit().putString("entries_json_",
            """[{"question":{"id":0},"lastWrongAt":"2020-01-01T00:00:00Z"}]""").commit()
        WrongBook.init(ctx)
        val qs = (1..300).map { ExamQuestionDTO(id = it, level = "N5", correctAnswer = 1) }
        // Each question is answered 1, and each counts as a mistake, as the count of 300 shows.
        WrongBook.record(qs, qs.associate { it.id to 1 })
        // Together with the seeded entry that makes 301, and only the newest 300 are kept, so the
        // 2020 entry for question 0 drops out.
        assertEquals(300, WrongBook.count())
        assertFalse(WrongBook.questions().any { it.id == 0 })
        // Question 1 answered right leaves the book, so the count is 299. Question 2, left
        // unanswered, gains a second mistake, so its wrongCount is 2.
        WrongBook.record(qs.take(2), mapOf(1 to 0)) // 1 right, 2 unanswered
        WrongBook.init(ctx)
        assertEquals(299, WrongBook.count("N5"))
        assertEquals(2, WrongBook.entries.value.first { it.question.id == 2 }.wrongCount)
    }

    /**
     * Sign-in switches both stores to the new account: b@x sees nothing, and signing back in as
     * a@x brings back the saved kanji and the mistake.
     */
    @Test fun savedItemsAndMistakesStayWithTheirAccount() {
        SessionStore.signIn(user("a@x"))
        SavedStore.toggle("kanji", "木", "木")
        WrongBook.record(listOf(ExamQuestionDTO(id = 1, level = "N5", correctAnswer = 1)), emptyMap())
        SessionStore.signOut(); SessionStore.signIn(user("b@x"))
        assertTrue(SavedStore.items.value.isEmpty())
        assertEquals(0, WrongBook.count())
        SessionStore.signIn(user("a@x"))
        assertTrue(SavedStore.isSaved("kanji", "木"))
        assertEquals(1, WrongBook.count())
    }

    /**
     * Four threads enqueue 100 distinct keys each at the same time; all 400 must survive, both in
     * memory and after a reload, so concurrent enqueues must not overwrite one another.
     */
    @Test fun syncQueueKeepsEveryLogEnqueuedAtOnce() {
        SyncStore.init(ctx)
        val threads = (1..4).map { t -> Thread { repeat(100) { SyncStore.enqueue("vocab:w$t-$it", "good") } } }
        threads.forEach(Thread::start); threads.forEach(Thread::join)
        assertEquals(400, SyncStore.pending.value.size)
        SyncStore.init(ctx)
        assertEquals(400, SyncStore.pending.value.size)
    }

    /**
     * Reviews three days ago and yesterday leave one missed day, which spends a freeze: streak 2,
     * freezes 0. Two reviews today give streak 3 and todayCount 2. A review two days later skips a
     * day with no freeze left, so the streak resets to 1.
     */
    @Test fun streakSpendsFreezeOnOneMissedDayAndResetsWithout() {
        val today = LocalDate.now()
        StreakStore.recordReview(today.minusDays(3))
        StreakStore.recordReview(today.minusDays(1))
        assertEquals(2, StreakStore.streak.value)
        assertEquals(0, StreakStore.freezes.value)
        StreakStore.recordReview(today); StreakStore.recordReview(today)
        StreakStore.init(ctx)
        assertEquals(listOf(3, 0, 2),
            listOf(StreakStore.streak.value, StreakStore.freezes.value, StreakStore.todayCount.value))
        StreakStore.recordReview(today.plusDays(2))
        assertEquals(1, StreakStore.streak.value)
    }

    /**
     * 101 N5 results plus one N4 result leave the newest 100, newest first, so r0 and r1 fall off.
     * Best percent: N5 peaks at 9/10, giving 90; N4 has 1/3, giving 33; N1 has no results, giving
     * null.
     */
    @Test fun examHistoryKeepsNewest100AndBestPercent() {
        repeat(101) { ExamHistory.record(ExamResultDTO("r$it", "N5", correct = it % 10, total = 10, seconds = 60)) }
        ExamHistory.record(ExamResultDTO(level = "N4", correct = 1, total = 3, seconds = 9))
        ExamHistory.init(ctx)
        val r = ExamHistory.results.value
        assertEquals(100, r.size)
        assertEquals("N4", r.first().level)
        assertFalse(r.any { it.id == "r1" })
        assertEquals(listOf(90, 33, null), listOf("N5", "N4", "N1").map { ExamHistory.bestPercent(it) })
    }

    /**
     * Local records and remote JSON keyed course:lesson merge as a set union per lesson: lesson 1
     * gets vocab:a, kanji:木 and vocab:b.
     */
    @Test fun lessonItemsRecordAndRemoteUnion() {
        LessonItems.record("jlpt-n5", 1, listOf("vocab:a", "kanji:木"))
        LessonItems.applyRemote(Json.parseToJsonElement("""{"jlpt-n5:1":["vocab:b"],"jlpt-n5:2":["grammar:x"]}"""))
        LessonItems.init(ctx)
        assertEquals(mapOf(1 to setOf("vocab:a", "kanji:木", "vocab:b"), 2 to setOf("grammar:x")),
            LessonItems.allFor("jlpt-n5"))
    }

    /**
     * The hour window is set relative to the current hour, with % 24 wrapping past midnight; from
     * two hours ahead to three hours ahead excludes now, while from now to two hours ahead
     * includes it.
     */
    @Test fun passiveShowsOnlyInHourWindowAfterIntervalUnderCap() {
        val h = LocalTime.now().hour
        val t = 1_000_000L
        PassiveStore.setStartHour((h + 2) % 24); PassiveStore.setEndHour((h + 3) % 24)
        assertFalse(PassiveStore.canShowNow(t))
        PassiveStore.setStartHour(h); PassiveStore.setEndHour((h + 2) % 24)
        assertTrue(PassiveStore.canShowNow(t))
        PassiveStore.recordShown(t, cardId = "vocab:a")
        PassiveStore.init(ctx)
        assertEquals("vocab:a", PassiveStore.lastCardKey)
        assertFalse(PassiveStore.canShowNow(t + 100))
        // 100 after the last card is too soon, while 840 after it is allowed; a daily cap of 1
        // then blocks, because one card was already shown.
        assertTrue(PassiveStore.canShowNow(t + 840))
        PassiveStore.setDailyCap(1)
        assertFalse(PassiveStore.canShowNow(t + 840))
    }
}
