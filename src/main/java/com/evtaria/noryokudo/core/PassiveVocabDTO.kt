/*
 * Holds one vocabulary entry as a kotlinx.serialization data class, with @SerialName mapping
 * snake_case JSON keys onto camelCase properties.
 */
package com.evtaria.noryokudo.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input still decode, and the nullable
 * fields then stay null instead of becoming empty strings.
 */
@Serializable
data class PassiveVocabDTO(
    val id: Int = 0,
    val expression: String = "",
    val reading: String = "",
    @SerialName("han_viet") val hanViet: String? = null,
    @SerialName("meaning_vi") val meaningVi: String = "",
    val level: String = "",
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("example_ja") val exampleJa: String? = null,
    @SerialName("example_vi") val exampleVi: String? = null,
    @SerialName("mnemonic_vi") val mnemonicVi: String? = null,
)
