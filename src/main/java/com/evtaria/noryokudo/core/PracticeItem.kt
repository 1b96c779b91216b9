/*
 * Models one pronunciation drill as immutable text fields plus a derived accent number.
 */
package com.evtaria.noryokudo.core

/**
 * pitchNumber turns "Heiban [0] (L-H)" into "0] (L-H)", then "0", then 0, and gives null when
 * there is no '['.
 */
data class PracticeItem(
    val id: Int,
    val category: String,
    val kanji: String,
    val kana: String,
    val romaji: String,
    val meaning: String,
    val pitch: String,
    val tip: String
) {
    /** Parse pitch value e.g. "Atamadaka [1]" -> 1 */
    val pitchNumber: Int?
        get() = pitch.substringAfterLast('[', "")
            .substringBefore(']')
            .toIntOrNull()
}
