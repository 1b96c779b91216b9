/*
 * Holds one sentence pattern record as a kotlinx serializable data class, mapping snake_case JSON
 * keys onto camelCase properties.
 */
package com.evtaria.noryokudo.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when keys are missing; furigana, usageNote
 * and lessonNo then stay null.
 */
@Serializable
data class SentencePatternDTO(
    val id: Long = 0,
    val level: String = "",
    val category: String = "",
    @SerialName("pattern_name") val patternName: String = "",
    @SerialName("formula_structure") val formulaStructure: String = "",
    @SerialName("sentence_ja") val sentenceJa: String = "",
    val furigana: String? = null,
    @SerialName("sentence_vi") val sentenceVi: String = "",
    @SerialName("usage_note") val usageNote: String? = null,
    @SerialName("lesson_no") val lessonNo: Long? = null
)
