/*
 * Robolectric tests of Conjugate.of, checking the verb group and each named form written as
 * "expression/reading". `form` throws when the result is null or lacks the named form.
 */
package com.evtaria.noryokudo.core

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Verb conjugation in libnoryokudo, through [Conjugate] as the app calls it. */
@RunWith(RobolectricTestRunner::class)
class ConjugateTest {
    private fun form(r: ConjugationResultDTO?, name: String) =
        r!!.forms.first { it.name == name }.let { "${it.expression}/${it.reading}" }

    /**
     * A coarse "verb" tag must be enough to find the group. An ichidan verb yields the 15 forms in
     * this fixed order, and godan verbs take sound changes in te, nai, potential and volitional.
     */
    @Test fun conjugatesEachGroupFromCoarseTags() = runBlocking {
        val verb = listOf("verb")
        val taberu = Conjugate.of("食べる", "たべる", verb)
        assertEquals("ichidan", taberu!!.group)
        assertEquals(
            listOf("dictionary", "masu", "masen", "nai", "ta", "nakatta", "te", "potential", "passive",
                "causative", "causative_passive", "volitional", "imperative", "ba", "tara"),
            taberu.forms.map { it.name })
        assertEquals("食べます/たべます", form(taberu, "masu"))
        assertEquals("食べさせられる/たべさせられる", form(taberu, "causative_passive"))
        val kaku = Conjugate.of("書く", "かく", verb)
        assertEquals("godan", kaku!!.group)
        assertEquals(listOf("書いて/かいて", "書かない/かかない", "書ける/かける", "書こう/かこう"),
            listOf("te", "nai", "potential", "volitional").map { form(kaku, it) })
        // 行く is expected to take って/った, not いて/いた.
        assertEquals(listOf("行って/いって", "行った/いった"), listOf("te", "ta").map { form(Conjugate.of("行く", "いく", verb), it) })
        // -eru ending but godan
        assertEquals("帰ります/かえります", form(Conjugate.of("帰る", "かえる", verb), "masu"))
        // For suru verbs the potential replaces する with できる.
        val suru = Conjugate.of("勉強する", "べんきょうする", verb)
        assertEquals("suru", suru!!.group)
        assertEquals("勉強できる/べんきょうできる", form(suru, "potential"))
        val kuru = Conjugate.of("来る", "くる", verb)
        assertEquals("kuru", kuru!!.group)
        // 来る changes its reading across forms (こ, き, く) while the kanji stays.
        assertEquals(listOf("来ない/こない", "来ます/きます", "来れば/くれば"), listOf("nai", "masu", "ba").map { form(kuru, it) })
        // A specific tag such as v5m must work too; a noun yields null.
        assertEquals("飲んで/のんで", form(Conjugate.of("飲む", "のむ", listOf("v5m")), "te"))
        assertNull(Conjugate.of("学生", "がくせい", listOf("noun")))
    }

    /**
     * Without a reading, the expected reading of every form equals its expression.
     */
    @Test fun kuruTypedAloneWithoutReading() = runBlocking {
        val kuru = Conjugate.of("来る", pos = listOf("verb"))
        assertEquals("kuru", kuru!!.group)
        assertEquals(listOf("来ます/来ます", "来ない/来ない", "来た/来た"), listOf("masu", "nai", "ta").map { form(kuru, it) })
    }
}
