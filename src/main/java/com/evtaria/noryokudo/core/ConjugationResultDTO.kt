package com.evtaria.noryokudo.core

import kotlinx.serialization.Serializable

/**
 * DTO - represents the whole conjugation chart
  * @property group The conjugation group
  * @property forms Forms related to the group
 */
@Serializable
data class ConjugationResultDTO(
    val group: String = "",
    val forms: List<ConjugatedFormDTO> = emptyList()
)
