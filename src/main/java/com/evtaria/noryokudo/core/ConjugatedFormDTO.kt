package com.evtaria.noryokudo.core

import kotlinx.serialization.Serializable

/**
 * DTO - represents one single conjugated form
  * @property name The name of the form
  * @property expression Kanji or kana expression
  * @property reading Kana Reading
 */
@Serializable
data class ConjugatedFormDTO(
    val name: String = "",
    val expression: String = "",
    val reading: String = ""
)
