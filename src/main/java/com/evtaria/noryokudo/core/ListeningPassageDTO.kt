package com.evtaria.noryokudo.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One 聴解 exam passage: its script, the answer options and the index of the correct one. */
@Serializable
data class ListeningPassageDTO(
    val id: String,
    val level: String = "",
    @SerialName("type_name") val typeName: String = "",
    @SerialName("situation_vi") val situationVi: String? = null,
    @SerialName("script_ja") val scriptJa: String = "",
    @SerialName("script_vi") val scriptVi: String? = null,
    val options: List<String> = emptyList(),
    @SerialName("answer_index") val answerIndex: Int = 0,
    @SerialName("explanation_vi") val explanationVi: String? = null,
)
