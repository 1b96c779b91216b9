package com.evtaria.noryokudo.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ─── Course DTOs ─────────────────────────────────────────────────────────────

@Serializable
data class CourseSummaryDTO(
    val id: String,
    val level: String,
    val title: String,
    @SerialName("description_vi") val descriptionVi: String,
    @SerialName("total_lessons") val totalLessons: Int,
    @SerialName("vocab_count") val vocabCount: Int,
    @SerialName("kanji_count") val kanjiCount: Int,
    @SerialName("grammar_count") val grammarCount: Int,
)
