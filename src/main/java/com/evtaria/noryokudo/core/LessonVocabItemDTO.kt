/*
 * Describes one lesson vocabulary entry decoded with kotlinx.serialization, with snake_case keys
 * mapped to camelCase properties.
 */
package com.evtaria.noryokudo.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys without defaults must be present; missing examples decode as empty strings and the other
 * optional keys as null.
 */
@Serializable
data class LessonVocabItemDTO(
    val id: String,
    val expr: String,
    val reading: String,
    val hv: String,             // Hán Việt
    val meaning: String,
    @SerialName("ex_ja") val exJa: String = "",
    @SerialName("ex_vi") val exVi: String = "",
    val mnemonic: String? = null,
    @SerialName("image_url") val imageUrl: String? = null,
    val pos: List<String>? = null
)
