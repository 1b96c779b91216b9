/*
 * Describes one radical piece as serializable data, mapping JSON keys such as radical_id and
 * han_viet onto Kotlin properties.
 */
package com.evtaria.noryokudo.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All fields are nullable with null defaults, so a JSON object missing any key still decodes,
 * leaving that property null.
 */
@Serializable
data class RadicalPieceDTO(
    @SerialName("char") val ch: String? = null,
    @SerialName("radical_id") val radicalId: Int? = null,
    @SerialName("han_viet") val hanViet: String? = null,
    @SerialName("ja_name") val jaName: String? = null,
    val position: String? = null,
    @SerialName("meaning_vi") val meaningVi: String? = null,
    @SerialName("is_standard_radical") val isStandard: Boolean? = null,
)
