/*
 * Holds one dialogue turn decoded by kotlinx.serialization; every field has a default, so missing
 * keys still decode, and an absent reading stays null.
 */
package com.evtaria.noryokudo.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DialogueTurnDTO(
    val speaker: String = "",
    @SerialName("text_ja") val textJa: String = "",
    val reading: String? = null,
    @SerialName("text_vi") val textVi: String = "",
)
