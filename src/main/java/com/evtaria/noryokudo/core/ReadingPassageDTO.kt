/*
 * Holds one reading passage decoded by kotlinx.serialization; every field except id has a default,
 * so JSON missing those keys still decodes.
 */
package com.evtaria.noryokudo.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing passage_vi becomes null, while the other missing text fields become empty strings.
 */
@Serializable
data class ReadingPassageDTO(
    val id: String,
    val level: String = "",
    val genre: String = "",
    val topic: String = "",
    // Use @SerialName to map JSON snake_case to Kotlin camelCase
    @SerialName("passage_ja") val passageJa: String = "",
    @SerialName("passage_vi") val passageVi: String? = null,
    val questions: List<ComprehensionQuestionDTO> = emptyList()
)
