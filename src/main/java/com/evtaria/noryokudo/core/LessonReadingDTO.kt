/*
 * Kotlinx-serializable record for a reading passage; title keeps its own name as its JSON key,
 * while the other three properties read snake_case keys via SerialName.
 */
package com.evtaria.noryokudo.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LessonReadingDTO(
    val title: String,
    @SerialName("passage_ja") val passageJa: String,
    @SerialName("passage_vi") val passageVi: String,
    @SerialName("audio_text") val audioText: String
)
