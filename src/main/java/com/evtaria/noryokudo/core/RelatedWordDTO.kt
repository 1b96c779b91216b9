/*
 * Carries one related word's expression, reading and meaning, plus optional details, as a
 * kotlinx.serialization data class.
 */
package com.evtaria.noryokudo.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Input missing han_viet or level decodes those fields as null, but expression, reading and
 * meaning are required.
 */
@Serializable
data class RelatedWordDTO(
    val expression: String,
    val reading: String,
    @SerialName("han_viet") val hanViet: String? = null,
    val meaning: String,
    val level: String? = null
)
