/*
 * Plain-logic tests for passive-item picking, VIP gating, stroke judging and IDS splitting; each
 * assertion is a hand-worked case.
 */
package com.evtaria.noryokudo.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric: pickNext's default chooser is kotlin.random.Random, which reads android.os.Build on first use.
@RunWith(RobolectricTestRunner::class)
class LogicTest {
    /**
     * Each case leaves one candidate, so the random chooser cannot change the result. The last
     * shown item is skipped in the first list, and when that empties the second list is used. If
     * only the last shown item remains it is still returned, and with nothing at all the result is
     * null.
     */
    @Test fun pickNextAvoidsLastShown() {
        val id = { s: String -> s }
        assertEquals("b", PassiveLogic.pickNext(listOf("a", "b"), listOf("a", "b", "c"), "a", id))
        assertEquals("c", PassiveLogic.pickNext(listOf("a"), listOf("a", "c"), "a", id))
        assertEquals("a", PassiveLogic.pickNext(emptyList(), listOf("a"), "a", id))
        assertNull(PassiveLogic.pickNext(emptyList(), emptyList(), null, id))
    }

    /**
     * N5 is never locked. A VIP whose expiry has passed counts as inactive, so N3 is locked. An
     * active VIP opens N1 and the worksheet.
     */
    @Test fun vipGateLocksUpperLevelsAndWorksheetUntilVipActive() {
        val u = UserDTO(1, "a@x", "A", "N5", isVip = true, provider = "email")
        val expired = u.copy(vipExpiresAt = "2000-01-01T00:00:00Z").vipActive
        val active = u.copy(vipExpiresAt = "2999-01-01T00:00:00Z").vipActive
        assertFalse(VipGate.isLevelLocked("N5", false))
        assertTrue(VipGate.isLevelLocked("N3", expired))
        assertFalse(VipGate.isLevelLocked("N1", active))
        assertTrue(VipGate.isSectionLocked("worksheet", u.copy(isVip = false).vipActive))
        assertFalse(VipGate.isSectionLocked("worksheet", active))
    }

    /**
     * The median is a horizontal line of 11 points, x from 0 to 200 at y = 100. Tracing it
     * backwards fails on direction; tracing only its first 3 points (x 0 to 40) keeps the
     * direction but does not pass.
     */
    @Test fun strokeJudgeNeedsCoverageAndDirection() {
        val median = (0..10).map { it * 20f to 100f }
        assertTrue(StrokeJudge.judge(median, median).ok)
        val back = StrokeJudge.judge(median.reversed(), median)
        assertFalse(back.rightDirection); assertFalse(back.ok)
        val short = StrokeJudge.judge(median.take(3), median)
        assertTrue(short.rightDirection); assertFalse(short.ok)
    }

    /**
     * The nested ⿱艹木 operand is expected to contribute 艹 alone. ⿲ gives three operands, 𠂉 (outside
     * the BMP) stays one element, and a lone character gives none.
     */
    @Test fun kanjiIdsSplitsTopLevelOperands() {
        assertEquals(listOf("木", "艹"), KanjiIds.children("⿰木⿱艹木"))
        assertEquals(listOf("彳", "山", "攵"), KanjiIds.children("⿲彳山攵"))
        assertEquals(listOf("𠂉", "木"), KanjiIds.children("⿱𠂉木"))
        assertEquals(emptyList<String>(), KanjiIds.children("木"))
    }
}
