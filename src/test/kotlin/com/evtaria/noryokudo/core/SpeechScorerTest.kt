/*
 * Checks SpeechScorer.evaluate, which compares an expected kana reading with a heard transcript
 * and a third value. It returns a grade, scores and a per-mora breakdown whose statuses are
 * perfect, good, warning or error. The cases are exact matches, dropped, swapped and near morae,
 * kanji in the transcript, and a value of 0.0 lowering fluency.
 */
package com.evtaria.noryokudo.core

import com.evtaria.noryokudo.core.SpeechScorer.Morastatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SpeechScorerTest {
    /**
     * Pairs each mora with its status so that a whole breakdown can be checked in one
     * assertEquals.
     */
    private fun statuses(r: SpeechScorer.EvalResult) = r.moraBreakdown.map { it.mora to it.status }

    @Test fun perfectTranscriptScoresTop_katakanaReadAsHiragana() {
        // A katakana transcript of the same word scores 100 and grade S, so katakana is compared
        // as if it were hiragana.
        val r = SpeechScorer.evaluate("がっこう", "ガッコウ", 1.0)
        assertEquals("S", r.grade)
        assertEquals(100, r.overallScore)
        assertEquals(listOf("が", "っ", "こ", "う"), r.moraBreakdown.map { it.mora })
        assertTrue(r.moraBreakdown.all { it.status == Morastatus.perfect })
        // A kana with a small ゃ stays one mora with the kana before it, so きゃく splits into two
        // morae, not three.
        assertEquals(listOf("きゃ", "く"), SpeechScorer.morae("きゃく"))
    }

    @Test fun wrongMissingAndNearMoraeAreFlagged() {
        // The transcript lacks the small っ, yet the breakdown still lists all three expected morae
        // and marks the missing one as error; that also lowers rhythm below 100.
        val missing = SpeechScorer.evaluate("きって", "きて", 1.0)
        assertEquals(listOf("き" to Morastatus.perfect, "っ" to Morastatus.error, "て" to Morastatus.perfect), statuses(missing))
        assertTrue(missing.rhythmScore < 100 && missing.grade != "S")
        assertTrue(SpeechScorer.correctionGuide("切手", "きって", missing).any { "っ" in it.title })

        val wrong = SpeechScorer.evaluate("きって", "きっと", 1.0)
        assertEquals("「て」 nghe thành 「と」", wrong.moraBreakdown[2].feedback)
        assertEquals(Morastatus.error, wrong.moraBreakdown[2].status)

        // Voiced が heard as unvoiced か is flagged only as a warning, not as an error.
        val near = SpeechScorer.evaluate("がっこう", "かっこう", 1.0)
        assertEquals(Morastatus.warning, near.moraBreakdown[0].status)
    }

    @Test fun kanjiInTranscriptCoversMoraeUnchecked_quietVoiceLowersFluency() {
        // The kanji 切 covers き without it being checked, so that mora is rated good rather than
        // perfect and rhythm stays 100; a third argument of 0.0 brings fluency down to 60.
        val r = SpeechScorer.evaluate("きって", "切って", 0.0)
        assertEquals(listOf(Morastatus.good, Morastatus.perfect, Morastatus.perfect), r.moraBreakdown.map { it.status })
        assertEquals(100, r.rhythmScore)
        assertEquals(60, r.fluencyScore)
    }
}
