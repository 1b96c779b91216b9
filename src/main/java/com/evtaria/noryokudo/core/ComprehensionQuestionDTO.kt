/*
 * Describes one comprehension question read from JSON; snake_case keys map to these fields, and
 * each field has a default, so any absent key still decodes.
 */
package com.evtaria.noryokudo.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ComprehensionQuestionDTO(
    @SerialName("q_no") val qNo: Int = 0,
    @SerialName("question_ja") val questionJa: String = "",
    @SerialName("question_vi") val questionVi: String? = null,
    val options: List<String> = emptyList(),
    @SerialName("answer_index") val answerIndex: Int = 0,
    @SerialName("explanation_vi") val explanationVi: String? = null,
)
