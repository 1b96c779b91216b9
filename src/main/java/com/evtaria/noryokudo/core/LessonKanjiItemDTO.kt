/*
 * Holds one kanji entry of a lesson, decoded from serialized data such as JSON.
 */
package com.evtaria.noryokudo.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Input may omit mnemonic, image_url and related_words, which then fall back to their defaults.
 */
@Serializable
data class LessonKanjiItemDTO(
    val ch: String,
    val hv: String,
    val on: String,
    val kun: String,
    val strokes: Int,
    val radical: String,
    val meaning: String,
    val mnemonic: String = "",
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("related_words") val relatedWords: List<RelatedWordDTO>? = null
)
