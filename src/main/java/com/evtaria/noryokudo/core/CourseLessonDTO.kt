/*
 * Describes one course lesson's summary counts and review flag, decoded with kotlinx.serialization
 * from snake_case keys.
 */
package com.evtaria.noryokudo.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default value, so decoding fails unless every key is present.
 */
@Serializable
data class CourseLessonDTO(
    @SerialName("lesson_no") val lessonNo: Int,
    val title: String,
    @SerialName("description_vi") val descriptionVi: String,
    @SerialName("vocab_count") val vocabCount: Int,
    @SerialName("kanji_count") val kanjiCount: Int,
    @SerialName("grammar_count") val grammarCount: Int,
    @SerialName("is_review_block") val isReviewBlock: Boolean
)
