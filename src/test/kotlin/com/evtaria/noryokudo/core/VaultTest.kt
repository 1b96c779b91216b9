/*
 * Drives Vault against a new SQLite file in a temporary folder for each test. It covers upserting
 * cards and reading due lists, review scheduling and previews, applying sync JSON, deletion, and
 * failure without a database. Every call needs a successful Vault.init first; @Before opens the
 * file, and the last case shows what calls do when init failed.
 */
package com.evtaria.noryokudo.core

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The vault in libnoryokudo, through [Vault] as the app calls it. */
@RunWith(RobolectricTestRunner::class)
class VaultTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Each test gets a new, empty database file, because TemporaryFolder is recreated per test.
     */
    private val path get() = tmp.root.resolve("vault.sqlite").path

    @Before fun open() = runBlocking { Vault.init(path) }

    @Test fun upsertThenDueFiltersAndLimit() = runBlocking {
        Vault.upsert("vocab", "v1", "食べる", "たべる", "thực", "ăn", "N5")
        Vault.upsert("kanji", "水", "水", null, "thủy", "nước", "N5")
        Vault.upsert("grammar", "g1", "〜たい", level = "N4")
        // New cards are due at once; the lists come back in insertion order, filtered by level or
        // type and capped by limit.
        assertEquals(3, Vault.due().size)
        assertEquals(listOf("v1", "水"), Vault.due(level = "N5").map { it.itemKey })
        assertEquals(listOf("g1"), Vault.due(itemType = "grammar").map { it.itemKey })
        assertEquals(1, Vault.due(limit = 1).size)
        val v = Vault.state("vocab", "v1")!!
        assertEquals(listOf("食べる", "たべる", "thực", "ăn", "N5"), listOf(v.termDisplay, v.reading, v.hanViet, v.meaningVi, v.level))
        assertEquals(0L, v.reps)
        // An existing card takes the new display fields and keeps its schedule.
        Vault.review("vocab", "v1", "食べる", "N5", 3)
        val due = Vault.state("vocab", "v1")!!.dueUnix
        // The upsert leaves out the reading, so the stored たべる is kept, while the display and
        // meaning are replaced; the due time and reps stay as review left them.
        Vault.upsert("vocab", "v1", "喰べる", meaning = "ăn (cơm)", level = "N5")
        val after = Vault.state("vocab", "v1")!!
        assertEquals(listOf("喰べる", "たべる", "ăn (cơm)"), listOf(after.termDisplay, after.reading, after.meaningVi))
        assertEquals(due, after.dueUnix, 0.0)
        assertEquals(1L, after.reps)
    }

    @Test fun reviewSchedulesByRatingMatchesPreviewAndPersists() = runBlocking {
        // New cards rated 1 to 4 get intervals of 0, 1, 3 and 16 days, and for each one, due minus
        // last review equals the interval times 86400 seconds.
        val days = (1..4).map { r ->
            val s = Vault.review("vocab", "r$r", "語$r", "N5", r)
            val row = Vault.state("vocab", "r$r")!!
            assertEquals(s.intervalDays * 86400.0, row.dueUnix - row.lastReviewUnix!!, 1e-6)
            s.intervalDays
        }
        assertEquals(listOf(0, 1, 3, 16), days)
        // Again from review is a lapse; the preview shows what review then stores.
        val good = Vault.state("vocab", "r3")!!
        val preview = (1..4).map { Vault.previewIntervalDays(good, it) }
        // The preview ranks intervals by rating, and reviewing with rating 1 stores exactly the
        // preview's value.
        assertTrue(preview.toString(), preview[0] < preview[2] && preview[2] < preview[3])
        assertEquals(preview[0], Vault.review("vocab", "r3", "語3", "N5", 1).intervalDays)
        Vault.init(path)
        val again = Vault.state("vocab", "r3")!!
        // After the lapse and a reopen, r3 has reps 2 and lapses 1; the due list is r1, with its
        // 0-day interval, plus r3.
        assertEquals(listOf(2L, 1L, 3L), listOf(again.reps, again.lapses, again.fsrsState.toLong()))
        assertEquals(listOf("r1", "r3"), Vault.due().map { it.itemKey }.sorted())
    }

    @Test fun applyAndDelete() = runBlocking {
        // The last-review time carries a +07:00 offset. The two stored times differ by 1148400
        // seconds, which is 13 days plus 7 hours, so the offset is applied; the due date in 2030
        // keeps the card off the due list.
        val dto = CardSyncDTO("vocab:s1", 12.5, 4.0, 2, 5, 1, "2030-01-02T03:04:05Z", "2029-12-20T03:04:05+07:00", "2029-12-20T00:00:00Z")
        assertTrue(Vault.apply("vocab", "s1", kotlinx.serialization.json.Json.encodeToString(CardSyncDTO.serializer(), dto)))
        val s = Vault.state("vocab", "s1")!!
        assertEquals(listOf(12.5f, 4f, 2, 5L, 1L), listOf(s.stability, s.difficulty, s.fsrsState, s.reps, s.lapses))
        assertEquals(1893553445.0, s.dueUnix, 0.0)
        assertEquals(1892405045.0, s.lastReviewUnix!!, 0.0)
        assertTrue(Vault.all().any { it.itemKey == "s1" } && Vault.due().isEmpty())
        // A due_date that does not parse makes apply throw rather than return false.
        assertTrue(runCatching { Vault.apply("vocab", "s1", "{\"due_date\":\"soon\"}") }.isFailure)
        assertTrue(Vault.delete("vocab", "s1"))
        assertNull(Vault.state("vocab", "s1"))
    }

    @Test fun failsCleanlyWithoutDatabase() = runBlocking {
        // Init on a missing directory fails, and Vault stays unopened, so the next call throws
        // IllegalStateException naming initDb.
        assertTrue(runCatching { Vault.init(tmp.root.resolve("no/such/dir/v.sqlite").path) }.isFailure)
        val e = runCatching { Vault.due() }.exceptionOrNull()
        assertTrue("$e", e is IllegalStateException && "initDb" in e.message!!)
    }
}
